/*
 * Head activity on track 1 for a Cattle. It never finishes on its own and freezes itself in think
 * whenever its command queue is empty. startHeadGraze queues a head lowering and a
 * HeadGrazeActivity child, which plays random eating clips until it auto-finishes. HeadLiftCommand
 * and HeadEatUpCommand are the head commands queued here or handed over through CattleHeadCommand.
 */
package yo.nativeland.village.cattle

import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand

class HeadCattle : CattleBase("head_cattle") {
  /**
   * Set while a graze child has been added but has not yet entered; it stops a second child being
   * queued in that gap.
   */
  private var grazeScheduled = false

  init {
    setAutoFinish(false)
  }

  /**
   * Both arrays must be assigned before a graze or eat-up runs; otherwise reading them throws.
   */
  lateinit var animGrazeHeadEat: Array<String>

  lateinit var animGrazeHeadEatUp: Array<String>

  override fun think() {

    if (commandQueue.isEmpty2()) {
      setFrozen(true)
    }
    super.think()
  }

  /**
   * Returns the new graze activity, or null if one is already scheduled or running.
   */
  fun startHeadGraze(): CattleBase? {
    if (!grazeScheduled && getChild() !is HeadGrazeActivity) {
      addCommand(HeadLiftCommand(4))
      val activity = HeadGrazeActivity()
      grazeScheduled = true
      addScript(activity)
      return activity
    }
    return null
  }

  inner class HeadEatUpCommand : SimpleAnimationCommand() {
    private val commandName = "headEatUp"

    init {
      trackIndex = 1
    }

    override fun setup() {
      // Eating up needs a lowered head; otherwise require throws.
      require(cattle.isHeadLowered)
      animations = listOf(RandomUtils.requireRandomElement(animGrazeHeadEatUp))
      super.setup()
    }

    override val name3: String get() {
      return commandName
    }
  }

  // A target of 4 lowers the head to graze, any other value lifts it
  class HeadLiftCommand(private val liftTarget: Int) : SimpleAnimationCommand() {
    private val commandName = "headLift"

    init {
      trackIndex = 1
    }

    val cattle: Cattle
      get() {
        return state2.actor as Cattle
      }

    override fun finish2() {
      // Stores the reached state through setHeadLowered, which plays its clip only if the state
      // changed.
      cattle.setHeadLowered(liftTarget == 4)
      super.finish2()
    }

    @Override
    override fun setup() {
      val done = cattle.isHeadLowered
      // With a target of 4 and the head already lowered, both sides are true, so the command
      // finishes at once without a clip.
      if (done == (liftTarget == 4)) {
        finish2()
        return
      }
      val name = if (liftTarget == 4) "graze/tracks/head/start" else "graze/tracks/head/end"
      // require throws if the skeleton lacks the clip.
      require(cattle.spineObject!!.state.hasAnimation(name)
      )
      animations = listOf(name)
      super.setup()
    }


    override val name3: String get() {
      return commandName
    }
  }

  inner class HeadGrazeActivity : CattleBase("head_graze") {
    init {
      setAutoFinish(true)
    }

    override fun onThinkStep() {
      addCommand(
        SimpleAnimationCommand(
          1,
          RandomUtils.requireRandomElement(animGrazeHeadEat))
      )
    }

    override fun onEnterHook() {
      // Clears the flag once the child has actually entered, so a later graze can be scheduled.
      grazeScheduled = false
    }
  }
}
