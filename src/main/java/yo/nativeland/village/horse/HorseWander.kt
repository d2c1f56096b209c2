/*
 * Idle behaviour for the horse: it walks, grazes, runs across the scene, or goes round off view.
 * An exit from view or an AI update hides the horse and starts an off-view wander, which sets
 * activityDone. The next think step either waits, if the horse has another activity, or shows the
 * horse. It then runs through half the time, and otherwise grazes unless the last mode was grazing
 * or it is winter, else walks. startIdleScript enters through decideNext, which can also set
 * activityDone. mode links successive think steps, so grazing never follows grazing there.
 */
package yo.nativeland.village.horse

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.random.WeightedRandom
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.animal.WalkThroughScript
import yo.nativeland.village.cattle.Cattle
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.StartMoveCommand
import yo.nativeland.village.commands.StopMoveCommand
import yo.nativeland.village.map.VillageLevel

class HorseWander : AnimalWalker("horse_wander") {
    private var activityDone = false
    private var mode = Activity2.UNDEF
    private var animationName: String? = null
    init {
      setAutoFinish(false)
    }

    val horse: Horse
        get() = animal as Horse

    val isHidden: Boolean
        get() = !actor.isVisible

    private fun startWalk() {
        mode = Activity2.WALK
        // The walk is queued as start, move, stop. Random.nextInt(4, 10) gives 4 to 9 steps; a
        // fixed path keeps the command's own count.
        enqueueCallback {
            addCommand(StartMoveCommand())
            val moveCmd = MoveActorCommand()
            if (!animal.hasFixedPath()) {
                moveCmd.stepCount = Random.nextInt(4, 10)
            }
            moveCmd.completeOnEnd = true
            moveCmd.checkExit = true
            addCommand(moveCmd)
            addCommand(StopMoveCommand())
        }
    }

    /**
     * Backyard or road is chosen with equal weight. The three gaits each weigh 0.5, so each has a
     * 1/3 chance. The head is raised before the run-through sub-script starts.
     */
    private fun startRun() {
        // go to backyard or road
        val levels = arrayOf(
                0.5f to VillageLevel.LevelId.BACKYARD,
                0.5f to VillageLevel.LevelId.ROAD
        )
        val levelId = WeightedRandom(*levels).next() as VillageLevel.LevelId
        animal.level = levelId
        val animations = arrayOf(
                0.5f to "run",
                0.5f to "grot",
                0.5f to "canter"
        )
        val animationName = WeightedRandom(*animations).next() as String
        horse.setHeadLowered(false)
        runSubScript(WalkThroughScript(animationName))
    }

    private fun startWander() {
        // Half the time the horse keeps its direction and waits a random delay. Otherwise it turns
        // back with no delay, then walks off screen in the backyard.
        activityDone = true
        val levelId = VillageLevel.LevelId.BACKYARD
        val direction: Int
        if (Random.nextFloat() < 0.5) {
            direction = animal.direction
            scheduleNext(Cattle.randomDelay)
        } else {
            direction = AngleUtil.flipDirection(animal.direction)
        }
        addOffscreenWalking(levelId, direction)
    }

    /** Thinks again after [delay] ms. */
    private fun scheduleNext(delay: Long) = addDelay(delay)

    fun setAnimationName(animationName: String?) {
        this.animationName = animationName
    }

    override fun onAiUpdate() {
        animal.isVisible = false
        startWander()
    }

    /**
     * The horse walked out of view (its walks check for the exit): before its next step it goes
     * round off view and comes back, so the next walk does not start off view and exit at once.
     */
    override fun onAiEnd() {
        animal.hideAnimal()
        startWander()
        super.onAiEnd()
    }

    override fun onThinkStep() {
      if (activityDone) {
        // While the horse has another activity, activityDone stays set and the check repeats after
        // 60 s (5 s in debug).
        if (horse.hasActivity()) {
          scheduleNext(if (CoreConfig.isDebug) 5000L else 60000L)
          return
        }
        activityDone = false
        if (!animal.isShown) {
          animal.showActor()
        }
        // Half of these returns run through; the rest reset state and fall through to graze or
        // walk.
        if (Random.nextFloat() < 0.5f) {
          // random run
          startRun()
          return
        }
        animal.resetState()
      }

      // After a graze the next step walks, and in winter it always walks.
      if (mode != Activity2.GRAZE && horse.isNotWinter) {
            startGraze()
            return
        }
        startWalk()
    }

    fun startIdleScript() {
        enqueueCallback { decideNext() }
    }


    /**
     * Picks a random flip and the backyard level. If the horse has an activity, the next think
     * step waits. Otherwise, outside winter, it walks 25% of the time and grazes 25%; in winter it
     * walks 50%. The other 50% sets activityDone after a random delay.
     */
    private fun decideNext() {
        arenaActor.flipState = AngleUtil.randomFlip()
        animal.level = villageInfo.backyard.levelId
        if (horse.hasActivity()) {
            activityDone = true
            return
        }
        val r = Random.nextFloat()
        if (r < 0.5f) {
            animal.stopWalking()
            if (horse.isNotWinter) {
                if (Random.nextFloat() < 0.5f) {
                    startWalk()
                } else {
                    startGraze()
                }
            } else {
                startWalk()
            }
        } else {
            activityDone = true
            scheduleNext(Cattle.randomDelay)
        }
    }

    private fun startGraze() {
        mode = Activity2.GRAZE
        val script = HorseGraze()
        // The graze sub-script gets an idle chance of 0.1.
        script.setIdleChance(0.1f)
        runSubScript(script)
    }

    enum class Activity2 {
        UNDEF, GRAZE, WALK
    }
}
