/*
 * Drives one horse actor on the landscape: it adds the actor to the container, walks it in from a
 * stage edge, keeps it idling, turns it or lets it leave at the area borders, and makes it fall
 * when tapped repeatedly. A control-point listener on the actor compares its screenX with the
 * scaled area borders and either starts a TurnScript or asks the host to remove this part. The
 * flyScript and turnScript fields mark scripts in progress and suppress those border checks. An
 * exit timer calls walkOut after a random 10..15 count of minutes, and a second timer clears the
 * tap count 5 seconds after the last tap. doStart must run before taps, play changes or detach,
 * because it creates both lateinit timers and the sound controller.
 */
package yo.lib.mp.gl.landscape.parts.horse

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.core.DirectionUtil
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.time.RsTimer
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.script.Script
import rs.lib.mp.script.SeriesScript
import rs.lib.mp.sound.VolumeSource
import yo.lib.mp.gl.animals.horse.HorseActor
import yo.lib.mp.gl.animals.horse.script.HeadDownScript
import yo.lib.mp.gl.animals.horse.script.HorseBehaviorScript
import yo.lib.mp.gl.animals.horse.script.HorseFallScript
import yo.lib.mp.gl.animals.horse.script.IdleScript
import yo.lib.mp.gl.animals.horse.script.TurnScript
import yo.lib.mp.gl.animals.horse.script.WalkScript2
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.sound.HorseSoundController

/**
 * One HorseActor walking inside its area.
 * Turns at the area borders or leaves the landscape there.
 * Horse direction: 1 - left, 2 - right.
 */
class WalkingHorsePart(
    myHost: WalkingHorsesPart,
    val area: HorseState,
    role: Int,
    clipSet: Array<FrameSequenceTexture>,
    id: String? = null,
    title: String? = null
) : LandscapePart(id, title) {
    /**
     * Owner of this part; it supplies alternativeHorses and removes this part through
     * removeHorsePart when the horse exits.
     */
    private val host: WalkingHorsesPart
    val horse: HorseActor
    var name = "Millie"
    var color = 0xffffff
    /**
     * Created in doStart, so onDispose checks isInitialized before touching it.
     */
    private lateinit var exitTimer: RsTimer
    private lateinit var resetPressCountTimer: RsTimer
    /**
     * Taps since the last reset; cleared by resetPressCountTimer and when a fall finishes
     * successfully.
     */
    private var pressCount = 0
    private val displayGroup = TapListener()
    private var flyWorldY = 0f
    /**
     * Non-null while a fall runs; it blocks border checks and keeps doPlay from restarting the
     * exit timer.
     */
    private var flyScript: HorseFallScript? = null
    private var turnScript: TurnScript? = null
    private var sound: HorseSoundController? = null
    private var frameCount = 0

    /**
     * For role 0 the rolls are independent: 20% neigh, then 0.8 * 0.05 = 4% long neigh, else 76%
     * snort; role 1 always moos; any other role passes null to playSound.
     */
    private val touchListener = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            e.consumed = true
            var soundLink: String? = null
            if (horse.role == 0) {
                soundLink = if (Random.nextFloat() < 0.2) {
                    RandomUtils.requireRandomElement(HorseSoundController.neighSounds)
                } else if (Random.nextFloat() < 0.05) {
                    RandomUtils.requireRandomElement(HorseSoundController.longNeighSounds)
                } else {
                    RandomUtils.requireRandomElement(HorseSoundController.snortSounds)
                }
            } else if (horse.role == 1) {
                soundLink = RandomUtils.requireRandomElement(
                    HorseSoundController.mooSounds)
            }
            val sound = sound
            sound?.playSound(soundLink)

            // Restarting on every tap means the count resets 5000 ms after the last tap, not the
            // first.
            resetPressCountTimer.cancel()
            resetPressCountTimer.start()
            pressCount++
            if (pressCount > 2 || flyScript != null) {
                startFly()
            } else if (pressCount == 1) {
                val script = IdleScript(horse)
                script.setTargetMode(3)
                script.setTimerDelay(8000L)
                // On success the idle chains into startStandIdle, handing the horse back to its
                // behavior script.
                script.onFinishCallback = ::onStandIdleFinish

                horse.runNextScript(script)
            }
        }
    }

    private val exitTimerListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            walkOut()
        }
    }

    private val resetPressCountListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            pressCount = 0
        }
    }

    private val controlPointListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // While a turn runs, each control point would otherwise restart TurnScript.
            if (flyScript != null || turnScript != null) return
            // Same 50-unit width as the hit rect set in doStart.
            val w = horse.vectorScale * 50f
            if (horse.direction == 1) {
                if (area.enabled) {
                    // The left edge is leftBorder scaled by vectorScale. The horse exits once its
                    // center is half a body width (w / 2) past it. Without area.enabled it turns
                    // when its leading edge, w ahead of screenX, reaches the edge.
                    if (horse.screenX <= (area.leftBorder - w / 2f) * vectorScale) {
                        notifyHostExit()
                    }
                } else {
                    if (horse.screenX - w < area.leftBorder * vectorScale) startTurn()
                }
            } else {
                // With rightBorder 500, w 50 and vectorScale 1, a reversed area exits at screenX
                // >= 525; otherwise the horse turns once screenX > 450.
                if (area.reversed) {
                    if (horse.screenX >= (area.rightBorder + w / 2f) * vectorScale) {
                        notifyHostExit()
                    }
                } else {
                    if (horse.screenX + w > area.rightBorder * vectorScale) startTurn()
                }
            }
        }
    }

    /**
     * A repeated call only asks the running script to fall; the first starts a jump of type 3
     * grounded at the current worldY and stops the exit timer so no walk-out interrupts the
     * flight.
     */
    private fun startFly() {
        if (flyScript != null) {
            flyScript?.requestFall()
            return
        }
        val script = HorseFallScript(horse)
        script.setJumpType(3)
        flyWorldY = horse.worldY
        script.setGroundY(horse.worldY)
        script.onFinishCallback = ::onFlyScriptFinish
        horse.runNextScript(script)
        exitTimer.stop()
        flyScript = script
    }

    /**
     * A failed finish returns early, so the fall state and tap count are left as they are.
     */
    private fun onFlyScriptFinish(script: Script) {
        if (!script.isSuccess) return
        flyScript = null
        pressCount = 0
        startStandIdle()
        startExitTimer()
    }

    private fun onStandIdleFinish(script: Script) {
        if (!script.isSuccess) return
        startStandIdle()
    }

    /**
     * The identity check keeps a late callback from a cancelled turn from clearing the newer turn;
     * the field is cleared even on failure so border checks resume.
     */
    private fun onTurnFinish(script: Script) {
        if (turnScript === script) turnScript = null
        if (!script.isSuccess) return
        startStandIdle()
    }

    /**
     * Returns 1 or 2 with equal chance.
     */
    private fun pickDirection(): Int {
        var result = 2
        if (Random.nextFloat() < 0.5) {
            result = 1
        }

        return result
    }

    fun placeRandomly() {
        var isLeft = false
        if (Random.nextFloat() < 0.5f) isLeft = true

        horse.direction = if (isLeft) 1 else 2
        horse.headDown = true
        // The horse is placed in the half it faces away from, leaving room to walk before a
        // border. With leftBorder 100 and rightBorder 500, a left-facing horse gets x in 300..500.
        val worldX: Float = if (isLeft) {
            RandomUtils.randomFloat(area.leftBorder + (area.rightBorder - area.leftBorder) / 2f, area.rightBorder)
        } else {
            RandomUtils.randomFloat(area.leftBorder, (area.rightBorder - area.leftBorder) / 2f + area.leftBorder)
        }

        horse.worldX = worldX * vectorScale
    }

    /**
     * The listener is removed before the child, so no control-point callbacks reach a detached
     * horse.
     */
    private fun removeHorse() {
        if (!isOnStage()) return
        horse.onControlPoint.remove(controlPointListener)
        if (horse.isDisposed) {
            throw RuntimeException("Horse is already disposed")
        }
        container.removeChild(horse)
    }

    /**
     * A roll of 12 gives 720 seconds, so the delay is 720000 ms; cancel then start restarts a full
     * countdown.
     */
    private fun startExitTimer() {
        val seconds = RandomUtils.randomFromIntRange(10, 15) * 60f
        exitTimer.setDelay((seconds * 1000f).toLong())
        exitTimer.cancel()
        exitTimer.start()
    }

    /**
     * Only one TurnScript is tracked at a time.
     */
    private fun startTurn() {
        turnScript?.cancel()
        val script = TurnScript(horse)
        script.onFinishCallback = ::onTurnFinish
        horse.runNextScript(script)
        turnScript = script
    }

    /**
     * Runs on whole-context or day changes.
     */
    private fun update() {
        checkWalkOut()
        applyColorTransform()
    }

    private fun checkWalkOut() {
        if (!isWalkOutEnabled() || !isOnStage()) return

        walkOut()
    }

    /**
     * Constant false, so checkWalkOut never reaches walkOut.
     */
    private fun isWalkOutEnabled(): Boolean {
        return false
    }

    /**
     * The stage's colorMultiplier object is filled with the ground transform for this distance and
     * color, then applied to the horse.
     */
    private fun applyColorTransform() {
        val c = stage.colorMultiplier
        landscapeContext.findColorTransform(c, distance, "ground", color)
        horse.setColorTransform(c)
    }

    /**
     * A disabled area enters facing left (1), a reversed one picks randomly, and the rest enter
     * facing right (2); a direction of 0 is logged and aborts.
     */
    fun walkIn() {
        val direction = if (!area.enabled)
            1
        else if (area.reversed) {
            DirectionUtil.toDirection(pickDirection())
        } else {
            2
        }

        if (direction == 0) {
            severe("WalkingHorsePart.walkIn(), no entrance")
            return
        }

        // A random 0..100 units of extra walk, so horses stop at different spots.
        val errorMargin = Random.nextFloat() * 100f

        horse.direction = direction
        val stage = stage
        val startX: Float
        val destX: Float
        if (direction == 2) {
            // The stage's left edge is mapped into container coordinates. With leftBorder 100,
            // vectorScale 1 and the edge at x 0, startX is max(75, -25) = 75 and destX is 75 plus
            // the margin.
            val point = Point2(0f, 0f)
            stage.localToGlobal(point, point)
            container.globalToLocal(point, point)
            val x = point.x

            startX = max((area.leftBorder - 25f) * vectorScale, x - vectorScale * 25f)
            destX = errorMargin * vectorScale + startX
        } else {
            // This mirrors the other branch, using the stage's right edge and area.rightBorder.
            val point = Point2(stage.width.toFloat(), 0f)
            stage.localToGlobal(point, point)
            container.globalToLocal(point, point)
            val x = point.x
            startX = min((area.rightBorder + 25f) * vectorScale, x + vectorScale * 25f)
            destX = startX - errorMargin * vectorScale
        }

        // The inputs of the startX formula are recorded with the crash reporter before throwing.
        if (startX.isNaN()) {
            CrashReporter.setInt("direction", direction)
            CrashReporter.setInt("stage.width", stage.width)
            CrashReporter.setFloat("area.leftBorder", area.leftBorder)
            CrashReporter.setFloat("area.rightBorder", area.rightBorder)
            CrashReporter.setFloat("vectorScale", vectorScale)
            throw IllegalStateException("startX is NaN")
        }
        horse.screenX = startX
        horse.headDown = false

        val script = SeriesScript()
        val walkScript = WalkScript2(horse)
        // destX is divided by horse.zScale before it becomes the walk target.
        walkScript.targetX = destX / horse.zScale

        script.add(walkScript)
        script.add(HorseBehaviorScript(horse))
        horse.runScript(script)
        startExitTimer()
    }

    fun walkOut() {
        // Direction 1 is taken only when the area is enabled and direction 2 only when it is
        // reversed, the same cases in which controlPointListener exits instead of turning.
        val direction = if (area.enabled && area.reversed) {
            pickDirection()
        } else if (area.enabled) {
            1
        } else if (area.reversed) {
            2
        } else {
            0
        }
        if (direction == 0) {
            severe("WalkingHorsePart.walkOut(), no entrance")
            return
        }
        val script = SeriesScript()
        val headDownScript = HeadDownScript(horse)
        // The head-down step runs before the walk inside the same series.
        headDownScript.mode = 4
        script.add(headDownScript)

        val walkScript = WalkScript2(horse)
        val w = horse.vectorScale * 50f
        // The target lies one unit beyond the exit threshold in controlPointListener, so the walk
        // ends past it. For direction 1 that is (leftBorder - w / 2 - 1) * vectorScale.
        val destX = (if (direction == 1) area.leftBorder - w / 2f - 1f else area.rightBorder + w / 2f + 1f) * vectorScale
        walkScript.targetX = destX
        script.add(walkScript)

        horse.runNextScript(script)
    }

    /**
     * Pausing stops the exit timer; resuming restarts a full countdown only when on stage and not
     * falling, since a finished fall starts the timer itself.
     */
    override fun doPlay(value: Boolean) {
        horse.isPlay = value
        sound?.setMuted(!value)
        if (!value) {
            exitTimer.stop()
        } else if (isOnStage() && flyScript == null) {
            startExitTimer()
        }
    }

    override fun doStart() {
        val sound = HorseSoundController(soundManager, horse.role)
        sound.setVolumeProvider(object : VolumeSource {
            override fun run(): Float {
                // Maps screenX over the view width to -1..1: 0 gives -1, half the width gives 0
                // and the full width gives 1.
                return (horse.screenX / landscape.viewWidth * 2f - 1f)
            }
        })
        this.sound = sound

        horse.scale = scale * vectorScale
        horse.vectorScale = vectorScale

        val w = horse.vectorScale * 50f
        val h = horse.vectorScale * 50f

        // The hit rect is centred on the actor's origin.
        horse.hitRect = Rect2(-w / 2f, -h / 2f, w, h)

        // The 1000 ms delay is replaced by startExitTimer before every start.
        exitTimer = RsTimer(1000L, 1)
        exitTimer.tickEvent.add(exitTimerListener)

        resetPressCountTimer = RsTimer(5000L, 1)
        resetPressCountTimer.tickEvent.add(resetPressCountListener)

        // Routes taps on the horse to touchListener.
        displayGroup.attach(horse, touchListener)
        horse.isInteractive = true
        onEnabled()
    }

    fun startStandIdle() {
        val behavior = HorseBehaviorScript(horse)
        horse.runNextScript(behavior)
    }

    private fun notifyHostExit() {
        host.removeHorsePart(this)
    }

    private fun isOnStage(): Boolean {
        return horse.parent != null
    }

    /**
     * Play and mute state are synced to isPlay before the sound starts and the exit timer runs.
     */
    private fun onEnabled() {
        setupHorse()
        horse.isPlay = isPlay
        sound?.setMuted(!isPlay)
        sound?.start()
        startExitTimer()
    }

    private fun setupHorse() {
        // The guard prevents adding the horse twice and registering the control-point listener
        // twice.
        if (isOnStage()) return

        name = "Millie"
        // Role 0 with alternativeHorses gets the name Billy and tint 0xbf9260; every other case
        // resets the tint to 0xffffff.
        if (horse.role == 0 && host.alternativeHorses) {
            name = "Billy"
            color = 0xbf9260
        } else {
            color = 0xffffff
        }

        container.addChild(horse)
        horse.onControlPoint.add(controlPointListener)

        applyColorTransform()
    }

    override fun doContextChange(delta: ContextDelta) {
        // Light-only changes refresh the tint without running update.
        if (delta.allChanged || delta.dayChanged) {
            update()
        } else {
            if (delta.lightChanged) {
                applyColorTransform()
            }
        }
    }

    override fun doDetach() {
        // The timer is stopped so walkOut cannot fire after the horse is removed.
        exitTimer.stop()
        removeHorse()
    }

    override fun onDispose() {
        frameCount++
        if (::exitTimer.isInitialized) {
            displayGroup.detach()
            sound?.stop()
            exitTimer.tickEvent.remove(exitTimerListener)
            resetPressCountTimer.tickEvent.remove(resetPressCountListener)
        }
        horse.dispose()
    }

    init {
        host = myHost
        horse = HorseActor(role, clipSet)
        // This distance is what applyColorTransform passes to findColorTransform.
        distance = 1000f
        horse.name = "horse"
    }
}
