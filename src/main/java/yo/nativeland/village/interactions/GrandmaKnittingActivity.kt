/*
 * Runs a bench scene in which grandma knits while a cat sits beside her, with a random mode drawn
 * on each step that both sides turn into matching animation queues. onStep picks the mode, and
 * thinkingA (grandma) and thinkingB (cat) each bump the shared counter, queue a barrier, then the
 * mode's animations, or extract the AI once the mode is FINISH. CatOnBenchActivity positions the
 * cat from grandma's bench offset and creates CatKnitAction. That script seats the cat, loops an
 * idle animation while grandma is elsewhere, and walks the cat away when either actor leaves the
 * activity or the mode reaches FINISH.
 */
package yo.nativeland.village.interactions

import yo.nativeland.village.map.VillageLevel
import kotlin.random.Random
import rs.core.DirectionUtil
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cat.Cat
import yo.nativeland.village.cat.CatBase
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.controllers.VillageActorOffsets
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.map.VillageLevel.LevelId
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.animal.TargetScriptAnimal

class GrandmaKnittingActivity(
  private val grandma: Grandma,
  cat: Cat
) : TwoActorInteraction(
  grandma,
  cat
) {
  /**
   * Drawn once per step by onStep and read by both thinking methods and by the cat script.
   */
  enum class KnitMode {
    LOOP,
    FINISH,
    PLAY_HARD,
    PLAY_EASY,
    PLAY_TANGLED,
  }

  var mode = KnitMode.LOOP
    private set
  /**
   * Private and never reassigned in this class, so a tangled sequence always plays tangled_loop
   * once.
   */
  private var tangleCount = 1
  /**
   * Steps 0 through 10 stay playable; from step 11 on, onStep forces FINISH.
   */
  private val finishTurn = 10

  val activityName = "activity_knit"

  // Animation folder of the partner, picked by the actor's name
  private fun SkeletonActor.knitPath(): String =
    mapOf("grandma" to "cat/knitting", "cat" to "grandma/knitting").getValue(requireName())

  override fun thinkingA(s: ArenaScript) {
    require(s is GrandmaBase)
    val p = s.arenaActor.knitPath()

    updateCounter(counter + 1)
    s.addCommand(BarrierCommand())

    when (mode) {
      KnitMode.FINISH -> s.extractAI()
      // Grandma's loop comes from the shared bench folder rather than from the partner path.
      KnitMode.LOOP -> s.addPlayAnimation("bench/knitting/default")
      KnitMode.PLAY_EASY -> s.addPlayAnimation("$p/play_easy")
      KnitMode.PLAY_HARD -> s.addPlayAnimation("$p/clew_playing")

      // After the tangle, grandma also queues bench/start and bench/knitting/start to resume
      // knitting; the cat's sequence ends at tangled_end.
      KnitMode.PLAY_TANGLED -> {
        s.addPlayAnimation("$p/tangled_start")
        repeat(tangleCount) { s.addPlayAnimation("$p/tangled_loop") }
        s.addCommand(BarrierCommand())
        s.addPlayAnimation("$p/tangled_end")
        s.addPlayAnimation("bench/start")
        s.addPlayAnimation("bench/knitting/start")
      }
    }
  }

  override fun thinkingB(s: ArenaScript) {
    require(s is CatBase)
    val p = s.arenaActor.knitPath()

    updateCounter(counter + 1)
    s.addCommand(BarrierCommand())

    when (mode) {
      KnitMode.FINISH -> s.extractAI()
      KnitMode.LOOP -> s.addPlayAnimation("$p/default")
      KnitMode.PLAY_EASY -> s.addPlayAnimation("$p/play_easy")
      KnitMode.PLAY_HARD -> s.addPlayAnimation("$p/clew_playing")

      KnitMode.PLAY_TANGLED -> {
        s.addPlayAnimation("$p/tangled_start")
        repeat(tangleCount) { s.addPlayAnimation("$p/tangled_loop") }
        s.addCommand(BarrierCommand())
        s.addPlayAnimation("$p/tangled_end")
      }
    }
  }

  override fun onStep() {
    if (step > finishTurn) {
      mode = KnitMode.FINISH
      return
    }
    // Resetting to LOOP first means a step that draws no play mode knits plainly instead of
    // repeating the last mode.
    mode = KnitMode.LOOP
    val random = Random.Default
    // Tangled has a 0.1 chance; otherwise a second draw below 0.3 picks a play mode, so hard or
    // easy together come up with 0.9 × 0.3 = 0.27 chance, each half of that.
    if (random.nextFloat() < 0.1f) {
      mode = KnitMode.PLAY_TANGLED
      return
    }
    if (random.nextFloat() < 0.3f) {
      mode = RandomUtils.requireRandomElement(arrayOf(KnitMode.PLAY_HARD, KnitMode.PLAY_EASY))
    }
  }

  companion object {
    /**
     * x shifts the cat 110 units from grandma's bench offset; y is the base for zOffset.
     */
    private val offset = Point2(-110f, 0f)
  }

  inner class CatOnBenchActivity : TargetScriptAnimal(LevelId.BENCH) {
    init {
      nodeId = 34
      xOffset = VillageActorOffsets.offsets.getValue(ElderVillager.GRANDMA) + offset.data[0]
      zOffset = offset.data[1] + 65.0f
      direction = 2
      keepDirection = true
      immediate = true
    }

    override fun createScript(): CatBase {
      return CatKnitAction(this@GrandmaKnittingActivity, this)
    }

    inner class CatKnitAction(
      private val outer: GrandmaKnittingActivity,
      private val owner: CatOnBenchActivity
    ) : CatBase("CatKnit") {
      override fun onThinkStep() {
        val p = animal.knitPath()
        val grandma = outer.grandma
        val cat = animal

        // To leave, the cat walks 100 units in the direction it faces at the bench level's offset,
        // and the script finishes.
        if (!grandma.isActivityActive(outer.activityName) || !cat.isActivityActive(outer.activityName) || outer.mode == KnitMode.FINISH) {
          addCommand(GoCommand(Point2(
            cat.worldX + DirectionUtil.toSign(cat.direction) * 100,
            outer.map.getLevelById(LevelId.BENCH).offset)))
          finish()
          return
        }

        // Throws IllegalStateException if the cat has switched to another activity.
        check(cat.activity == outer.activityName)
        // While grandma is not in the activity, the cat runs a sub-script that loops the default
        // knitting animation.
        if (grandma.activity != outer.activityName) {
          runSubScript(CatKnitIdleState(p))
          return
        }
      }

      override fun doFinish() {
        // NaN clears the depth set in doStart.
        animal.pseudoZ = Float.NaN
      }

      override fun doStart() {
        val cat = animal
        // Depth is one below the second coordinate of the bench node's position.
        cat.pseudoZ = outer.bounds.getNode(owner.nodeId).position[1] - 1
        // With flag 1 the sit pose is assigned at once; otherwise it is played as an animation.
        if (hasFlag(1)) {
          cat.pose = AnimalPose.SIT
        } else {
          playPose(AnimalPose.SIT)
        }
        // Throws IllegalStateException if there is no going activity; entering it is queued so it
        // runs after the sit pose.
        check(cat.goingActivity != null) { "cat has no goingActivity" }
        enqueueCallback {
          check(!animal.isDisposed)
          animal.enterGoingActivity()
        }
      }

      inner class CatKnitIdleState(private val p: String) : CatBase("CatKnitIdle") {
        override fun onThinkStep() {
          addPlayAnimation("$p/default")
        }
      }
    }

  }
}
