/*
 * Abstract walking-while-grazing behaviour. On entry it requires the actor to be shown, lowers the
 * head, calls setupScene and starts moving. Each think step either ends the behaviour or runs one
 * of two branches: a short stop to eat with the head raised, or head grazing followed by an
 * optional pause and one move step. prepare lifts the head and stops the walk together.
 */
package yo.nativeland.village.cattle

import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.ParallelCommand
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.StartMoveCommand
import yo.nativeland.village.commands.StopMoveCommand

abstract class GrazingBehavior(id: String) : CattleBase(id) {
  /**
   * This is the chance per think step of ending the behaviour; 0.02 is about one step in fifty.
   */
  private var idleChance = 0.02f

  protected val headActivity: HeadCattle
    get() = cattle.headActivity

  override fun resolveActivity(activityId: String): ArenaResult {
    return ArenaResult.PASS
  }


  fun setIdleChance(idleChance: Float) {
    this.idleChance = idleChance
  }

  override fun prepare() {
    // Pending head work is cleared first so the lift queued below is not stuck behind it.
    headActivity.cancelAll()
    // Any target other than 4 lifts the head, so 3 raises it.
    val maxGrazeCommand = HeadCattle.HeadLiftCommand(3)
    val cmd: Array<Command> = arrayOf<Command>(
      CattleHeadCommand(maxGrazeCommand),
      StopMoveCommand()
    )

    addCommand(ParallelCommand(*cmd))
  }

  override fun onEnterHook() {
    super.onEnterHook()
    // require throws IllegalArgumentException when the actor is not shown.
    require(arenaActor!!.isShown)
    headActivity.addCommand(HeadCattle.HeadLiftCommand(4))
    setupScene()
    addCommand(StartMoveCommand())

  }

  override fun onThinkStep() {
    // Night (isActive) always ends grazing; otherwise a roll below idleChance does.
    if (kotlin.random.Random.nextFloat() < idleChance || cattle.isActive) {
      interrupt()
      return
    }
    if (isIdleBlocked) return
    if (kotlin.random.Random.nextFloat() < 0.05f) {
      addCommand(StopMoveCommand())
      // HeadEatUpCommand requires the head to be lowered, so the lowering is queued in
      // headActivity first.
      headActivity.addCommand(HeadCattle.HeadLiftCommand(4))
      addCommand(CattleHeadCommand(headActivity.HeadEatUpCommand()))
      enqueueCallback {
        // Restarts the walk only when no MoveActorCommand is current, so the walk is not started
        // twice.
        if (!isMoving) {
          addCommand(StartMoveCommand())
        }
      }
    } else {
      headActivity.startHeadGraze()
      if (kotlin.random.Random.nextFloat() < 0.8) {
        // 80% of these steps pause; of those pauses, 20% last 5000 to 9999 ms and the rest last
        // 500 to 3999 ms.
        addDelay(if (kotlin.random.Random.nextFloat() < 0.2) kotlin.random.Random.nextLong(5000, 10000)
        else kotlin.random.Random.nextLong(500, 4000))
      }
      val mt: MoveActorCommand = MoveActorCommand.create(1)
      mt.checkExit = true
      mt.completeOnEnd = true
      mt.stopTracksOnExit = true
      addCommand(mt)
    }
  }

  /** Sets up the animal's grazing gait as the behaviour starts. */
  protected open fun setupScene() {
  }

  protected open val isIdleBlocked: Boolean
    get() = false
}
