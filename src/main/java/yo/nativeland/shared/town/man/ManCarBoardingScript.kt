/*
 * Runs a man's walk between a house door and a car as a tick-driven state machine. In mode 1 a car
 * is created and driven to the door. When it raises an event the man walks from the car to the
 * road edge, enters through a HouseDoorScript, and the car restarts after a random wait. In other
 * modes two random timers start the door exit and the car's arrival independently, and the man
 * walks to the car only once both have happened; he is then removed and the car restarts. Any
 * street life event cancels the script, and doFinish always detaches the listeners and removes the
 * man.
 */
package yo.nativeland.shared.town.man

import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.script.Script
import yo.nativeland.shared.town.car.Car
import yo.nativeland.shared.town.street.HouseDoorScript
import yo.nativeland.shared.town.street.HouseDoorStreet
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.StreetLocation

/**
 * Mode 1 brings the man out of a car and into the house; any other mode takes him out of the house
 * and into a car.
 */
class ManCarBoardingScript(
    man: BaseMan,
    private val doorLocation: HouseDoorStreet,
    private val mode: Int
) : Script() {
    private var man: BaseMan = man
    private val streetLife: StreetLife = man.streetLife

    /**
     * Any event from the street life dispatcher cancels the whole script.
     */
    private val onManEvent: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            cancel()
        }
    }

    /**
     * The walk runs along Z from startDoorZ to endDoorZ, while Y and scale are interpolated along
     * that same range.
     */
    private var startDoorZ = 0f
    private var endDoorZ = 0f
    private var startManY = 0f
    private var endManY = 0f
    private var startManScale = 0f
    private var endManScale = 0f
    private var carListening = false
    /**
     * carStarted is set when the door script finishes and walkReady when the car raises its event;
     * tryStartWalkNow needs both, in either order.
     */
    private var carStarted = false
    private var walkReady = false
    private val onDoorEvent: ObjectEventListener<Script> = object : ObjectEventListener<Script> {
        override fun onEvent(event: Script) {
            // A door script that ended by cancellation is ignored.
            if ((event as HouseDoorScript).isCancelled) return
            if (mode == 1) {
                state = 4
                remainingWait = randomDelay()
            } else {
                carStarted = true
                tryStartWalkNow()
            }
        }
    }

    private val carStartHandler: (ActorEvent) -> Unit = { _ ->
        if (mode == 1) {
            walkOut()
        } else {
            walkReady = true
            tryStartWalkNow()
        }
    }

    fun getMode(): Int {
        return mode
    }

    /**
     * Throws if the man is not a child of street life; otherwise it removes and disposes him and
     * enters the final wait.
     */
    private fun dismissMan() {
        if (!man.streetLife.checkActorParent(man)) {
            throw RuntimeException("Man doesn't belong to StreetLife")
        }
        man.streetLife.removeActor(man)
        man.dispose()
        state = 4
        remainingWait = randomDelay()
    }

    private fun randomDelay(): Float {
        // r in [0,1) gives (2r + 0.5) × 1000, from 500 up to just under 2500 in tick delta units.
        return ((2 * Random.nextFloat() + 0.5) * 1000).toFloat()
    }

    /**
     * 1 runs the timers, 2 moves the man, 3 is set just before dismissal, 4 waits before
     * restarting the car and finishing.
     */
    private var state = 0
    private var entryDelay = 0f
    private var waitTimeout = 0f

    /**
     * Requires a car controller and a car street; the car starts at anchor 1 of lane 0, and
     * carListening lets doFinish detach the handler later.
     */
    private fun boardCar() {
        val carController = man.streetLife.carController!!
        val car = carController.factory.createVehicle()
        this.car = car
        this.carListening = true
        val start = StreetLocation()
        val carStreet = checkNotNull(doorLocation.carStreet)
        val lane = carStreet.lanes[0]
        start.place = lane
        start.anchor = 1
        car.placeAt(start)
        car.setStopTarget(doorLocation)
        car.events.add(carStartHandler)
        car.start()
    }

    private lateinit var car: Car

    private fun startWalk() {
        state = 2
        startDoorZ = man.worldZ
        endDoorZ = car.worldZ + 0.1f
        man.bodyAccess.setTrackName("walk")
        man.bodyAccess.update()
        man.bodyAccess.play()
        man.setWalking(true)
        // Sets the man inactive for the whole walk to the car.
        man.active = false
        startManScale = man.scale
    }

    private fun enterStreet() {
        val script = HouseDoorScript(doorLocation, man)
        if (mode == 1) {
            man.direction = 3
            script.manScript.targetY = man.worldZ
            script.onFinishSignal.addListener(onDoorEvent)
            runSubScript(script)
            return
        }
        man.slot = doorLocation
        man.direction = 4
        val streetBase = checkNotNull(doorLocation.road)
        script.manScript.targetY = streetBase.z2 - 1
        script.onFinishSignal.addListener(onDoorEvent)
        runSubScript(script)
    }

    private var remainingWait = 0f
    /**
     * Puts the man at the car end of the path with the shrunk scale and raised Y, facing direction
     * 3, and re-adds him to street life if he is not there already.
     */
    private fun walkOut() {
        state = 2
        startManScale = man.scale
        val streetBase = checkNotNull(doorLocation.road)
        startDoorZ = streetBase.z2 - 1
        endDoorZ = car.worldZ + 0.1f
        man.initialize()
        man.worldX = doorLocation.x
        man.worldZ = endDoorZ
        man.worldY = endManY
        man.scale = endManScale
        man.direction = 3
        man.bodyAccess.selectArmature("Back")
        man.bodyAccess.setTrackName("walk")
        man.bodyAccess.update()
        man.bodyAccess.play()
        if (!man.streetLife.checkActorParent(man)) {
            man.streetLife.addActor(man)
        }
    }

    private var exitDelayTimer = 0f
    /**
     * If the door is busy, it retries after a 5000 wait, counted down in state 1.
     */
    private fun onWalkFinished() {
        if (!doorLocation.isActive) {
            enterStreet()
        } else {
            waitTimeout = 5000f
        }
    }

    private fun tryStartWalkNow() {
        if (carStarted && walkReady) {
            startWalk()
        }
    }

    /**
     * Each cleanup step checks first, so it works whether or not the car existed or the man was
     * already dismissed.
     */
    override fun doFinish() {
        streetLife.eventDispatcher.removeListener(onManEvent)
        if (carListening) {
            car.events.remove(carStartHandler)
            carListening = false
        }
        if (man.streetLife.checkActorParent(man)) {
            man.streetLife.removeActor(man)
        }
        if (!man.isDisposed) {
            man.dispose()
        }
    }

    override fun doStart() {
        streetLife.eventDispatcher.addListener(onManEvent)
        val s = man.landscapeVectorScale
        state = 1
        startManY = 0f
        // For example, a landscape scale of 2 and a man scale of 1 give endManY 40 and endManScale
        // 0.7.
        endManY = 20 * s
        endManScale = man.scale * 0.7f
        if (mode == 1) {
            boardCar()
        } else {
            entryDelay = Random.nextFloat() * 1000
            exitDelayTimer = Random.nextFloat() * 1000
        }
    }

    override fun doTick(delta: Long) {
        if (state == 1) {
            if (entryDelay > 0) {
                entryDelay -= delta
                if (entryDelay <= 0) {
                    onWalkFinished()
                }
            }
            if (exitDelayTimer > 0) {
                exitDelayTimer -= delta
                if (exitDelayTimer <= 0) {
                    boardCar()
                }
            }
            if (waitTimeout > 0) {
                waitTimeout -= delta
                if (waitTimeout <= 0) {
                    onWalkFinished()
                }
            }
            return
        }
        if (state == 2) {
            // New Z position for this tick, applied only after the clamping and interpolation
            // below.
            val dz = man.vz * delta
            var manY: Float = man.worldZ + dz
            if (man.direction == 3) {
                // Direction 3 moves toward the road edge; reaching it clamps Z and hands over to
                // onWalkFinished.
                if (manY >= startDoorZ) {
                    manY = startDoorZ
                    state = 1
                    onWalkFinished()
                }
            } else if (man.direction == 4) {
                // Direction 4 reaches the car when Z falls to endDoorZ, and the man is dismissed
                // at once.
                if (manY <= endDoorZ) {
                    state = 3
                    man.bodyAccess.stop()
                    dismissMan()
                    return
                }
            }
            // Uses Z from before this tick's move; for example halfway, with startManY 0 and
            // endManY 20, Y is 10 and a scale going from 1 toward 0.7 is 0.85.
            val f = (man.worldZ - startDoorZ) / (endDoorZ - startDoorZ)
            man.worldY = startManY + (endManY - startManY) * f
            man.scale = startManScale + (endManScale - startManScale) * f
            man.worldZ = manY
        }
        if (state == 4) {
            remainingWait -= delta.toFloat()
            if (remainingWait <= 0) {
                state = 1
                // The car restarts only if it still exists, then the script finishes.
                if (!car.isDisposed) {
                    car.start()
                }
                finish()
            }
        }
    }

    companion object
}
