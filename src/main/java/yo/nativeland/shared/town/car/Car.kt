/*
 * Street car logic shared by all vehicles here: each car follows the nearest same-direction car
 * ahead, brakes for it or for an optional stop point, and can be stopped by a tap. start() picks
 * that leader and listens to its state events, so a standing follower departs with a random delay
 * once the leader drives off. tick() runs a two-state machine (0 driving, 1 standing) that feeds a
 * target speed and a deceleration into accelerateTowards, and uses departTimer, waitTimer and
 * tapDelay to schedule the next start. adjustScreenX keeps a car from being placed into another
 * car's gap, and the colour updates also tint the cabin, the flasher and an optional beacon.
 */
package yo.nativeland.shared.town.car

import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.nativeland.shared.effects.beaconLight.BeaconLightEffect
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.shared.town.vehicle.StreetVehicle
import yo.nativeland.shared.town.vehicle.VehicleStateEvent

abstract class Car(streetLife: StreetLife, symbolName: String) :
    StreetVehicle(streetLife, symbolName, 0.85f) {

    /**
     * Subscribed only to the current leader's stateEvent. When the leader switches to driving
     * while this car stands, departure is scheduled: 20% immediately, otherwise after 0 to 2000
     * ms, with a further 1% chance of 5 to 15 s instead. The delay is consumed in tick state 1.
     */
    private val listener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            if ((value as VehicleStateEvent).state == 0 && this@Car.getState() == 1) {
                if (Random.nextFloat() < 0.2) {
                    departTimer = 0L
                    return
                }
                departTimer = (Random.nextFloat() * 2000).toLong()
                if (Random.nextFloat() < 0.01) {
                    departTimer = ((5 + Random.nextFloat() * 10) * 1000).toLong()
                }
            }
        }
    }

    /**
     * Set by a tap while driving; tick brakes to zero, and stopMoving clears the flag.
     */
    private var stopRequested = false
    /**
     * Kept together with stopX; both are cleared when the stop is reached or replaced.
     */
    private var stopPoint: StreetLocation? = null
    /**
     * Nearest car ahead as found at the last start(); may be null.
     */
    private var leader: Car? = null
    private var beaconOn = false
    /**
     * Created by subclasses; null means no beacon, and every beacon path returns early then.
     */
    protected var beacon: BeaconLightEffect? = null

    @JvmField
    var events = FunctionSignal<ActorEvent>()

    /**
     * -1 means no departure pending; any other value is the milliseconds left before start() is
     * called.
     */
    private var departTimer = -1L
    /**
     * Milliseconds to stand after a tap-triggered stop, copied into departTimer once the car
     * halts.
     */
    private var tapDelay = -1L
    /**
     * NaN means no stop target.
     */
    private var stopX = Float.NaN
    /**
     * -1 means inactive; on expiry the car's symbol is cleared.
     */
    private var waitTimer = -1L
    /**
     * Scratch list reused by adjustScreenX to avoid allocating each call.
     */
    private val sortedCars = ArrayList<Car>()

    /**
     * -1 means the flasher lamp uses lightColorTransform; any other value is a colour used for the
     * blink tint.
     */
    protected var flashColorIndex = -1
    private var followGap = 0f
    private var stopGap = 0f

    /**
     * Gaps are random per car, e.g. with vector scale 1 followGap lies in 20–100 and stopGap in
     * 50–100.
     */
    init {
        val vectorScale = landscapeVectorScale
        followGap = (20 + 80 * Random.nextFloat()) * vectorScale
        stopGap = (50f + Random.nextFloat() * 50f) * vectorScale
        setHeadLightOffset(35f, 12f)
    }

    /**
     * Only cars with the same direction count. For direction 2, "ahead" means a larger worldX; for
     * any other direction, a smaller one. The closest of these by worldX distance wins, e.g. cars
     * at 300 and 500 ahead of a car at 100 moving in direction 2 give the one at 300.
     */
    private fun findNearestCarAhead(): Car? {
        val selfX = worldX
        val streetSlot = currentStreet ?: error("Required value was null.")
        val actors = streetSlot.street.actors
        val count = actors.size
        var nearest: Car? = null
        var nearestDist = Float.MAX_VALUE

        for (i in 0 until count) {
            val car = actors[i] as? Car ?: continue
            if (this === car || direction != car.direction) {
                continue
            }
            val carX = car.worldX
            val carAhead = if (carX > selfX) 1 else 0
            val requiresAhead = if (direction == 2) 1 else 0
            if (carAhead != requiresAhead) {
                continue
            }
            val dist = abs(car.worldX - selfX)
            if (nearest == null || dist < nearestDist) {
                nearest = car
                nearestDist = dist
            }
        }
        return nearest
    }

    private fun dispatchStopEvent() {
        val event = ActorEvent("poiStop", this)
        events.fire(event)
    }

    /**
     * Clearing the flag and the timer first means the caller must set departTimer after this call,
     * as tick does with tapDelay.
     */
    override fun stopMoving() {
        stopRequested = false
        departTimer = -1L
        super.stopMoving()
    }

    /**
     * Clamps a proposed position so it does not overlap same-direction cars. Cars are first sorted
     * front-most first in the travel direction; each car that neither leaves enough room ahead
     * (with this car's stopGap) nor behind (with that car's stopGap) pushes nextX back behind it.
     */
    override fun adjustScreenX(screenX: Float): Float {
        var nextX = screenX
        sortedCars.clear()
        val streetSlot = currentStreet ?: error("Required value was null.")
        val actors = streetSlot.street.actors
        val count = actors.size

        for (i in 0 until count) {
            val car = actors[i] as? Car ?: continue
            if (this === car) continue
            if (direction != car.direction) continue

            // Insertion sort: for direction 2 the list ends up in descending worldX, otherwise
            // ascending, so the front-most car always comes first.
            var insertIndex = 0
            while (insertIndex < sortedCars.size) {
                val existing = sortedCars[insertIndex]
                val carX = car.worldX
                val existingX = existing.worldX
                val carIsAhead = carX > existingX
                val directionAhead = car.direction == 2
                if (carIsAhead == directionAhead) break
                insertIndex++
            }
            sortedCars.add(insertIndex, car)
        }

        val dirFactor = AngleUtil.directionFactor(direction)
        var i = 0
        val carCount = sortedCars.size
        while (i < carCount) {
            val car = sortedCars[i]
            val followerOverlap = (car.worldX - nextX) * dirFactor - (car.getScaledWidth() / 2f + getScaledWidth() / 2f + stopGap)
            if (followerOverlap > 0f) {
                i++
                continue
            }
            val leaderOverlap = (nextX - car.worldX) * dirFactor - (car.getScaledWidth() / 2f + getScaledWidth() / 2f + car.stopGap)
            if (leaderOverlap > 0f) {
                i++
                continue
            }
            // Example with dirFactor 1: car at 500, half widths 50 and 40, stopGap 60 moves a
            // proposed 400 back to 350. Later cars in the list can push it further.
            nextX = car.worldX - (car.getScaledWidth() / 2f + getScaledWidth() / 2f + stopGap) * dirFactor
            i++
        }
        return nextX
    }

    override fun doAdded() {
        super.doAdded()
        updateBeaconVisibility()
    }

    /**
     * Tapping a driving car asks it to stop and stand for 60–90 s. Tapping a standing car starts
     * it, unless its leader is also standing within followGap.
     */
    override fun doTap(e: TouchEvent) {
        super.doTap(e)
        if (getState() == 0) {
            stopRequested = true
            tapDelay = RandomUtils.randomFloatIn(tapDelayRange).toLong()
        }

        if (getState() == 1) {
            val shouldWait = leader?.getState() == 1 &&
                gapBetween(leader ?: error("Required value was null."), this) <= followGap
            if (shouldWait) return else start()
        }
    }

    /**
     * Removes the listener from the leader so a disposed car no longer gets departure callbacks.
     */
    override fun doDispose() {
        leader?.stateEvent?.let { event ->
            event.removeListener(listener)
        }
        super.doDispose()
    }

    /**
     * The flasher branch only runs for a visible flasher. Its body gets the base tint; the lamp
     * gets the light tint, or a blink colour mixed with the base tint when flashColorIndex is set.
     */
    override fun updateColorTransform() {
        super.updateColorTransform()
        val cabin = container.getChildByNameOrNull("cabin")
        if (cabin != null) {
            applyCabinTint(cabin)
        }
        val flasher = container.getChildByNameOrNull("flasher")
        if (flasher != null && flasher.isVisible) {
            var flasherBase: DisplayObject? = flasher
            var flasherLamp: DisplayObject? = null
            if (flasher is DisplayObjectContainer) {
                flasherBase = flasher.getChildByNameOrNull("body")
                flasherLamp = flasher.getChildByNameOrNull("lamp")
            }
            (flasherBase ?: flasher).setColorTransform(baseColorTransform)
            if (flasherLamp != null) {
                var blinkTransform = lightColorTransform
                if (flashColorIndex != -1) {
                    // This reuses layerColorTransform and overwrites it in place.
                    blinkTransform = layerColorTransform
                    ColorUtil.setColor(blinkTransform, flashColorIndex)
                    ColorUtil.concat(blinkTransform, baseColorTransform)
                }
                flasherLamp.setColorTransform(blinkTransform)
            }
        }
        // Keeps the beacon colour in step with the light tint.
        if (beacon != null) {
            updateBeaconColor()
        }
    }

    protected open fun applyCabinTint(dob: DisplayObject) {
        dob.setColorTransform(lightColorTransform)
    }

    /**
     * Only a change of value reaches updateBeaconVisibility.
     */
    fun setBeaconOn(on: Boolean) {
        if (beaconOn == on) return
        beaconOn = on
        updateBeaconVisibility()
    }

    /**
     * Clears any previous target first, so null or a rejected target leaves the car with no stop.
     * The pickup point lies 50 pixels (times pixelRatio) ahead, e.g. screenX 100, pixelRatio 2,
     * sign +1 give pickupX 200: a target at 150 is ignored, one at 250 is kept.
     */
    fun setStopTarget(target: StreetLocation?) {
        val pickupOffset = 50f
        val sceneScale = landscapeView.pixelRatio
        stopPoint = null
        stopX = Float.NaN
        if (target == null) return
        val pickupX = screenX + sceneScale * pickupOffset * directionSign
        // only a target still ahead of the pickup point is taken
        if (!((target.x - pickupX) * directionSign > 0f)) return
        stopPoint = target
        stopX = target.x
    }

    /**
     * The beacon takes a copy of the light tint, then refresh applies it.
     */
    protected fun updateBeaconColor() {
        val b = beacon ?: return
        ColorUtil.copy(lightColorTransform, b.colorTransform)
        b.refresh()
    }

    protected fun updateBeaconVisibility() {
        val beaconLight = beacon ?: return
        beaconLight.isVisible = beaconOn
        if (beaconOn) updateBeaconColor()
    }

    /**
     * Moves the listener from the previous leader to the new nearest car ahead, so only one leader
     * notifies this car at a time.
     */
    override fun start() {
        super.start()
        leader?.stateEvent?.let { stateEvent ->
            stateEvent.removeListener(listener)
        }
        leader = findNearestCarAhead()
        leader?.stateEvent?.let { stateEvent ->
            stateEvent.addListener(listener)
        }
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        val vectorScale = landscapeVectorScale
        // state 0: driving, state 1: standing
        when (getState()) {
            0 -> {
                var futureSpeed = getSpeed()
                // minSpeed is the default braking rate; the stop and leader checks below only
                // raise it.
                var futureDeceleration = minSpeed
                var followLeader = false

                if (stopRequested) {
                    futureSpeed = 0f
                }

                // Once the stop is passed, the car halts, clears the target and fires poiStop;
                // returning here skips the beacon tick for this frame.
                if (!stopX.isNaN()) {
                    val distanceToStop = (stopX - screenX) * directionSign
                    if (distanceToStop < 0f) {
                        stopMoving()
                        stopPoint = null
                        stopX = Float.NaN
                        dispatchStopEvent()
                        return
                    }
                    // Brakes once the stopping distance at minSpeed, vx²/(2·minSpeed), exceeds the
                    // distance left. E.g. vx 2 and minSpeed 0.5 give a stopping distance of 4; at
                    // distance 2 the deceleration becomes 4/2/2 = 1.
                    if (distanceToStop < vx * vx / minSpeed / 2f) {
                        futureDeceleration = vx * vx / distanceToStop / 2f
                        futureSpeed = min(futureSpeed, 0.01f * vectorScale)
                    }
                }

                leader?.let { leadCar ->
                    val distanceToLeader = gapBetween(leadCar, this)
                    // Distance needed to match the leader's speed, e.g. speeds 3 and 1 with
                    // deceleration 1 give (2·2)/1/2 = 2.
                    val brakingDistance = (vx - leadCar.vx) *
                        (vx - leadCar.vx) /
                        futureDeceleration / 2f
                    if (distanceToLeader <= followGap + brakingDistance) {
                        followLeader = true
                        futureSpeed = min(futureSpeed, leadCar.vx)
                        // When closing in faster than the current deceleration allows, the
                        // deceleration is raised so the car comes to rest at exactly followGap
                        // behind the leader.
                        if (vx - leadCar.vx > 0f &&
                            brakingDistance > distanceToLeader - followGap
                        ) {
                            futureDeceleration = (vx - leadCar.vx) *
                                (vx - leadCar.vx) /
                                (distanceToLeader - followGap) /
                                2f
                        }
                        // followLeader stays true only if the car is slowing behind a standing
                        // leader, which later decides whether a halt here counts as queueing.
                        if (!(futureSpeed <= vx && leadCar.getState() == 1)) {
                            followLeader = false
                        }
                    } else {
                        followLeader = false
                    }
                }

                accelerateTowards(dt.toFloat(), futureSpeed, futureDeceleration)
                moveForward(dt.toFloat())

                if (abs(vx) < 0.0001f * vectorScale) {
                    if (stopRequested) {
                        stopMoving()
                        // Set after stopMoving, which resets departTimer to -1.
                        departTimer = tapDelay
                    } else if (followLeader) {
                        // About 1000–1005 ms times the vector scale; when it expires, tick state 1
                        // clears the symbol.
                        waitTimer = ((Random.nextFloat() * 5f + 1000f) * vectorScale).toLong()
                        stopMoving()
                    }
                }
            }

            1 -> {
                if (waitTimer != -1L) {
                    waitTimer -= dt
                    if (waitTimer < 0L) {
                        waitTimer = -1L
                        setSymbol(null)
                    }
                }

                // Fires only if the leader listener or a tap stop scheduled a departure.
                if (departTimer != -1L) {
                    departTimer -= dt
                    if (departTimer < 0L) {
                        departTimer = -1L
                        start()
                    }
                }
            }

            else -> {}
        }

        // Invisible beacons are not animated.
        val b = beacon
        if (b != null && b.isVisible) {
            b.tick(dt)
        }
    }

    companion object {
        /**
         * Milliseconds a tapped car stands before departing, 60–90 s.
         */
        private val tapDelayRange = FloatRange(60000f, 90000f)

        // free space between two cars of the same direction, car1 being the one ahead
        private fun gapBetween(car1: Car, car2: Car): Float {
            val rearScreenX = if (car1.direction == 2) {
                car1.screenX
            } else {
                car2.screenX
            }
            val frontScreenX = if (car1.direction == 2) {
                car2.screenX
            } else {
                car1.screenX
            }
            // Example: car1 at 300 moving in direction 2, car2 at 100, widths 80 and 60 give 300 −
            // 100 − 40 − 30 = 130.
            return rearScreenX - frontScreenX - car1.getScaledWidth() / 2f - car2.getScaledWidth() / 2f
        }
    }
}
