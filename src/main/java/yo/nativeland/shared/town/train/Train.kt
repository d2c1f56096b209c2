/*
 * Moves a multi-car train across the landscape, halting at a requested x, restarting on timers and
 * braking or restarting when tapped. Cars are appended end to end by addVan, and totalVanLength
 * gives the train's extent for the exit check and the wheel knock. In state 0 each tick runs
 * updateSpeed and then advance. In other states stopCountdown leads to prepareDeparture, which
 * sets startCountdown, whose expiry calls start. waitFor raises isWaiting, waitingChangedEvent
 * reports each change, and it clears when waitingCountdown runs out.
 */
package yo.nativeland.shared.town.train

import kotlin.math.abs
import kotlin.math.max
import rs.core.App
import rs.core.MathUtil
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.nativeland.shared.town.vehicle.WheeledVehicle

open class Train(landscapeView: LandscapeView, val type: String): WheeledVehicle(landscapeView, DisplayObjectContainer()) {
    /**
     * Sum of vanLength over every added car, kept by addVan; the train spans this far from x.
     */
    private var totalVanLength = 0f
    /**
     * Requested stop position; NaN means no stop is pending, and it returns to NaN once the train
     * arrives.
     */
    private var stopX = Float.NaN
    /**
     * Countdowns in ms where -1 means inactive; tick only looks at startCountdown while
     * stopCountdown is inactive.
     */
    private var startCountdown = -1L
    private var stopCountdown = -1L
    private var waitingCountdown = -1L
    /**
     * Delay of one minute before a train halted by a tap restarts on its own.
     */
    private var idleDelay = 1000L * 60L
    private var stopDuration = 3000L
    private var startPause = 2000L
    private var waitTime = 4000L
    private var braking = false
    private val vans = ArrayList<TrainCar>()
    private var lastKnockTime = 0L
    var locomotive: SoundedTrain? = null
        private set

    val waitingChangedEvent = FunctionSignal<Boolean>()
    var isWaiting = false
        /**
         * The event fires only on a real change, but every assignment of true restarts
         * waitingCountdown from waitTime.
         */
        private set(value) {
            if (field != value) {
                field = value
                waitingChangedEvent.dispatch(value)
            }

            if (value) {
                waitingCountdown = waitTime
            }
        }

    override fun setState(newState: Int) {
        super.setState(newState)

        // Entering state 0 cancels any pending restart and clears the tap-braking flag.
        if (newState == 0) {
            startCountdown = -1L
            braking = false
        }
    }

    init {
        ax = defaultAx()
        setSpeed(ax)
        isInteractive = true
        setFlipX(true)
        setOffsetX(1500 * landscapeVectorScale)
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            // Cars flip their mirror parts from the train's directionSign, so they need refreshing
            // after every direction change.
            for (van in vans) {
                van.refreshMirror()
            }
        }

    fun attachLocomotive(locomotive: SoundedTrain) {
        this.locomotive = locomotive
        addVan(locomotive)
    }

    fun addVan(newVan: TrainCar) {
        var offset: Float = 0f
        for (van in vans) {
            offset += van.vanLength
        }
        // Each car starts where the earlier ones end: with lengths 100 and 80 already added, the
        // new car sits at 180 and totalVanLength becomes 180 plus its own length, so vanLength
        // must be set before the call.
        newVan.x = offset
        newVan.initMirror()
        container.addChild(newVan)
        vans.add(newVan)

        totalVanLength = offset + newVan.vanLength
    }

    /**
     * The wheel knock fades over the same distance as the engine sound (SoundedTrain fades over
     * the train's offset).
     */
    private fun fadeDistance(): Float = getOffsetX()

    private fun defaultAx(): Float = landscapeVectorScale * 0.0001f

    fun isStopped(): Boolean {
        // State 1 (speed brought to zero) and state 3 (arrived at stopX) count as stopped; state 4
        // from prepareDeparture does not.
        return getState() == 3 || getState() == 1
    }

    fun waitFor(ms: Long) {
        waitTime = ms
        isWaiting = true
    }

    fun stopAt(x: Float) {
        stopX = x
    }

    fun setStopDurationMs(ms: Long) {
        stopDuration = ms
    }

    fun setStartPauseMs(ms: Long) {
        startPause = ms
    }

    /**
     * Runs once a stop has lasted stopDuration; the train then waits startPause in state 4 before
     * tick calls start.
     */
    private fun prepareDeparture() {
        stopCountdown = -1L
        waitFor(4000)
        startCountdown = startPause
        setState(4)
    }

    private fun playWheelKnock() {
        val soundHandle = landscapeView.context.soundHandle ?: throw IllegalStateException("Required value was null.")
        // x0 and x1 are the left and right ends: in direction 1 the cars extend right of x, in
        // direction 2 left of it.
        val x0 = if (direction == 1) x else x - totalVanLength
        val x1 = if (direction == 2) x else x + totalVanLength
        val viewWidth = landscapeView.width
        val width = viewWidth.toFloat()
        // Pan towards the side where the train is outside the view
        val pan = when {
            // With width 1000 and x0 at 1500 the pan is 2; a train overlapping the view gets 0.
            x0 > width -> x0 / width * 2 - 1
            x1 < 0 -> x1 / width * 2 - 1
            else -> 0f
        }
        val vxMax = landscapeView.vectorScale * 0.05f
        // Base volume is half of vx's share of vxMax, then faded by the two interpolations toward
        // zero as the train lies up to half the fade distance beyond either view edge.
        val speedVolume = MathUtil.interpolate(vx, 0f, vxMax, 0f, 1f) * 0.5f
        val edgeVolume = MathUtil.interpolate(x1, 0 - fadeDistance() / 2, 0f, 0f, speedVolume)
        val volume = MathUtil.interpolate(x0, width, fadeDistance() / 2 + width, edgeVolume, 0f)
        soundHandle.play("train/wheel_knock.mp3", volume, pan, 0)
    }

    private fun updateWheelSound() {
        val now = App.currentTimeMs()
        // The first call only records the time, so no knock plays until at least 2 s later.
        if (lastKnockTime == 0L) {
            lastKnockTime = now
        }
        // A knock plays at most once per 2 s, and only while vx is positive.
        if (now > lastKnockTime + 2000) {
            if (vx > 0) {
                playWheelKnock()
            }
            lastKnockTime = now
        }
    }

    private fun advance(timeDelta: Long) {
        // directionSign turns the unsigned speed into motion along the current direction.
        val dx = vx * timeDelta * directionSign
        x += dx
    }

    private fun updateSpeed(timeDelta: Long) {
        var accel = ax

        // Braking distance is v²/(2a); if the stop is closer, deceleration rises to v²/(2d) and
        // the target drops to a crawl. Example: vx 0.02 and ax 0.0001 give a braking distance of
        // 2, and at d = 1 the acceleration becomes 0.0002.
        if (!stopX.isNaN()) {
            val distanceToStop = (stopX - x) * directionSign
            if (distanceToStop > 0) {
                val brakingDistance = vx * vx / accel / 2
                if (distanceToStop < brakingDistance) {
                    accel = vx * vx / distanceToStop / 2
                    targetVx = landscapeVectorScale * 10f / 1000L
                    if (!isWaiting) {
                        waitFor(500L)
                    }
                }
            } else {
                // Once x reaches or passes stopX the train snaps to it, halts in state 3 and
                // starts the stop timer.
                x = stopX
                vx = 0f
                targetVx = 0f
                stopX = Float.NaN
                setState(3)
                stopCountdown = stopDuration
            }
        }

        if (!targetVx.isNaN()) {
            if (vx == targetVx) {
                return
            }

            // The acceleration sign depends on which side of targetVx the current speed lies.
            if (!(vx < targetVx)) {
                accel = -accel
            }

            val deltaSpeed = timeDelta * accel
            val nextSpeedDelta = targetVx - (vx + deltaSpeed)
            // A step that would cross targetVx is replaced by setting the speed to targetVx
            // exactly.
            if ((accel > 0) == (nextSpeedDelta > 0)) {
                vx += deltaSpeed
            } else {
                vx = targetVx
                // Reaching zero speed enters state 1; if a tap caused the halt, a restart is
                // scheduled after idleDelay.
                if (targetVx == 0f) {
                    setState(1)
                    if (braking) {
                        braking = false
                        startCountdown = idleDelay
                    }
                }
            }
        }
    }

    override fun doMotion(e: TouchEvent) {
        super.doMotion(e)
        // Touch motion is passed only to cars under the pointer.
        for (van in vans) {
            if (van.globalHitTest(e.pointerX, e.pointerY)) {
                van.motion(e)
            }
        }
    }

    override fun updateColorTransform() {
        // Train colors stay fixed
    }

    override fun doTap(e: TouchEvent) {
        super.doTap(e)

        braking = false
        // Taps toggle: a train already heading for zero speed restarts, any other train brakes.
        if (targetVx == 0f) {
            start()
            waitFor(4000L)
        } else {
            val minAccelX = landscapeVectorScale * 0.0001f
            // Deceleration chosen to stop within about 50 scale units: with scale 1 and vx 0.2 it
            // is 0.04 / 50 / 2 = 0.0004, above the 0.0001 floor that slow trains get.
            ax = max(minAccelX, vx * vx / (50 * landscapeVectorScale) / 2f)
            targetVx = 0f
            braking = true
            // Only a fast train raises the waiting flag when braked.
            if (abs(vx / landscapeVectorScale).toDouble() > 0.12) {
                waitFor(500L)
            }
        }
    }

    override fun start() {
        super.start()
        ax = defaultAx()
        // The cruise target is the speed stored by setSpeed.
        targetVx = getSpeed()
    }

    override fun tick(timeDelta: Long) {
        super.tick(timeDelta)

        if (getState() == 0) {
            updateSpeed(timeDelta)

            if (vx == 0.0f) {
                return
            }

            advance(timeDelta)
            // The train exits once its whole length has cleared the edge it is heading for.
            if (direction == 1 && x + totalVanLength < mirroredOffsetX || direction == 2 && (x - totalVanLength) > posX) {
                exited()
            }

            updateWheelSound()
            return
        } else {
            // Outside state 0 the stop timer comes first; the departure timer runs only after it
            // has finished.
            if (stopCountdown != -1L) {
                stopCountdown -= timeDelta
                if (stopCountdown < 0) {
                    stopCountdown = -1L
                    prepareDeparture()
                }
            } else if (startCountdown != -1L) {
                startCountdown -= timeDelta
                if (startCountdown < 0) {
                    startCountdown = -1L
                    start()
                }
            }
        }

        // Reached only outside state 0, because both moving paths return earlier.
        if (waitingCountdown != -1L) {
            waitingCountdown -= timeDelta
            if (waitingCountdown < 0) {
                waitingCountdown = -1L
                isWaiting = false
            }
        }
    }
}
