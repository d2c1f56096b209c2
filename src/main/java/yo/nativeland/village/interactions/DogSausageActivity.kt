/*
 * Runs a feeding scene between grandpa and a dog in which every round after the first randomly
 * makes the dog good or bad. onStep draws the round's state, and thinkingA (grandpa) and thinkingB
 * (dog) each read it to queue matching animation sequences, taking turns through the shared
 * counter. Step 0 only prepares each actor; later steps queue eating, plus petting on good rounds,
 * and the last round finishes the activity from whichever side runs it.
 */
package yo.nativeland.village.interactions

import kotlin.random.Random
import rs.core.severe
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.dog.DogBase
import yo.nativeland.village.grandpa.GrandpaBase2
import yo.nativeland.village.grandpa.GrandpaActor

class DogSausageActivity(
  grandpa: GrandpaActor,
  dog: Dog
) : FeedDogActivity(
  name = "dog_eats_sausage",
  grandpa,
  villager2 = dog
) {
  /**
   * IDLE holds only until the first draw after step 0; scheduleEating queues nothing for it.
   */
  enum class DogState { IDLE, GOOD_BOY, BAD_BOY }

  companion object

  private var state = DogState.IDLE

  init {
    setPlayPlan(PlayPlan.createDefault())
  }

  override fun doInit() {}

  // Animation folder of the partner, picked by the actor's name
  private val SkeletonActor.sugarPath: String
    get() = mapOf("grandpa" to "dog/sugar", "dog" to "grandpa/sugar").getValue(requireName())

  /**
   * Both sides build the same sequence from the partner's folder, so grandpa plays e.g.
   * "dog/sugar/start", ".../wait", then ".../good_eat" or ".../bad_eat"; bad rounds append
   * ".../ded_angry".
   */
  private fun scheduleEating(n: ArenaScript) {
    val s = n.arenaActor.sugarPath
    when (state) {
      DogState.GOOD_BOY -> {
        n.addCommand(BarrierCommand())
        n.addPlayAnimation("$s/start")
        n.addPlayAnimation("$s/wait")
        n.addPlayAnimation("$s/good_eat")
      }

      DogState.BAD_BOY -> {
        n.addCommand(BarrierCommand())
        n.addPlayAnimation("$s/start")
        n.addPlayAnimation("$s/wait")
        n.addPlayAnimation("$s/bad_eat")
        n.addPlayAnimation("$s/ded_angry")
      }

      DogState.IDLE -> {}
    }
  }

  override fun thinkingA(n: ArenaScript) {
    // Throws IllegalArgumentException when the script is not a GrandpaBase2.
    require(n is GrandpaBase2)
    // Grandpa acts only on odd counts and the dog only on even ones; each bumps the counter, so the
    // two strictly alternate.
    if (counter % 2 == 0) return
    updateCounter(counter + 1)
    // Step 0 is setup only, so no eating sequence is queued for it.
    if (step == 0) {
      prepareVillager1(n)
      return
    }
    scheduleEating(n)
    if (state == DogState.GOOD_BOY) {
      n.addCommand(BarrierCommand())
      n.addPlayAnimation("dog/stick_play/pet_1")
    }
    if (isLastRound()) finishActivity(n)
  }

  override fun thinkingB(n: ArenaScript) {
    if (n !is DogBase) {
      severe("not ScriptDog, s=$n")
      throw IllegalArgumentException(Unit.toString())
    }
    if (counter % 2 != 0) return
    updateCounter(counter + 1)
    if (step == 0) {
      prepareVillager2(n)
      n.playPose(AnimalPose.SIT)
      return
    }
    // Queued as a callback, so the depth change applies when the script reaches it; good rounds
    // later move the dog to placeZ - 1 before it stands to be petted.
    n.enqueueCallback { dog.worldZ = placeZ + 1f }
    (n as AnimalWalker).playPose(AnimalPose.SIT)
    scheduleEating(n)
    if (state == DogState.GOOD_BOY) {
      n.enqueueCallback { dog.worldZ = placeZ - 1f }
      (n as AnimalWalker).playPose(AnimalPose.STAND)
      n.addCommand(BarrierCommand())
      n.addPlayAnimation("human/pet/pet_1")
    }
    if (isLastRound()) finishActivity(n)
  }


  override fun onStep() {
    if (step > 0) {
      // A coin flip: below 0.5 gives GOOD_BOY. Step 0 skips the draw, so the state stays IDLE
      // there; rewarded is only ever set to true here.
      state = if (Random.nextFloat() < 0.5f) DogState.GOOD_BOY else DogState.BAD_BOY
      if (state == DogState.GOOD_BOY) rewarded = true
    }
  }
}
