/*
 * Moves a man across an avenue along z, one lane at a time. At each lane edge he waits if a
 * vehicle in that lane would reach him before he could clear it. While walking, each tick advances
 * z without passing the man ahead, moves x in step with z toward targetX, and tests the lane edge.
 * Waiting hides the body and retries after 500 ms. Avenue add and remove events recompute the
 * leader, and passing targetZ finishes the script.
 */
package yo.nativeland.shared.town.man

import kotlin.math.abs
import rs.core.AngleUtil
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.dragonBones.Armature
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.shared.town.street.StreetSegment
import yo.nativeland.shared.town.vehicle.StreetVehicle

class StreetCrossingBehavior(man: BaseMan, private val avenue: StreetSegment) : ManScript(man) {
    var paused = false
    private lateinit var armature: Armature
    private var currentCar: StreetWithLanes? = null
    /**
     * NaN means not yet set. An unset targetX falls back to the start x in doStart, while an unset
     * targetZ makes snapToTarget report an error and do nothing.
     */
    private var targetZ = Float.NaN
    private var targetX = Float.NaN
    private var carEdgeZ = 0f
    private var state = STATE_WALKING
    private var myStartX = Float.NaN
    private var myStartZ = Float.NaN
    /**
     * Milliseconds left before traffic is checked again while waiting, or -1 when there is no
     * countdown; minSafeZ below also uses -1 for no value.
     */
    private var timeLeftMs = -1L
    private var minSafeZ = -1f
    private val loopListener = LoopCompleteListener(man, this)
    private val streetAListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateLeader()
        }
    }
    private val streetBListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateLeader()
        }
    }

    private class LoopCompleteListener(private val man: BaseMan, private val sc: StreetCrossingBehavior) : ObjectEventListener<Event> {
        override fun onEvent(o: Event) {
            onLoopComplete(o)
        }

        /**
         * isRunning is checked again after each call, so nothing more runs on a script that has
         * stopped.
         */
        fun onLoopComplete(e: Event) {
            man.controlPoint()
            if (!sc.isRunning) return
            sc.adjustZIfWalking()
            if (!sc.isRunning) return
        }
    }

    private fun checkApproachingCar() {
        val car = checkNotNull(currentCar)
        val leader = findVehicleAhead(car)
        if (leader != null) {
            // This is the lane depth plus a margin of 5 in landscape units. Dividing it by man.vz gives the
            // time the man needs to clear the lane.
            val carEdgeDist = abs(car.z2 - car.z1) + 5 * man.landscapeVectorScale
            val dir = AngleUtil.directionSign(leader.direction)
            // The distance runs along the vehicle's direction, from its front edge (worldX plus
            // half its scaled width times the sign) to the man's x.
            val da = dir * (man.worldX - (leader.worldX + leader.getScaledWidth() * dir / 2))
            val carReachEdgeTime = abs(carEdgeDist/man.vz)
            val carReachWorldTime = abs(da/leader.vx)
            // Example: lane z1 100 and z2 130 at scale 1 give 35; at vz 0.05 the man needs 700. A
            // vehicle 20 away at vx 0.1 needs only 200, so he waits.
            if (carReachWorldTime < carReachEdgeTime) {
                setState(STATE_WAITING)
                timeLeftMs = 500L
                return
            }
        }
        // we can cross!
        waitForCar()
    }

    private fun checkCarCrossed() {
        val dir = AngleUtil.directionSign(man.direction)
        // This runs once the man has reached carEdgeZ by this sign test. When no lane is left
        // ahead, carEdgeZ is NaN, the test is false and he keeps walking.
        if ((man.worldZ - carEdgeZ) * dir <= 0f) {
            checkApproachingCar()
        }
    }

    private fun snapToTarget() {
        if (targetZ.isNaN()) {
            severe("targetZ is Float.NaN")
            return
        }
        // Direction 4 moves toward smaller z and every other direction toward larger z, so passing
        // targetZ either way clamps to it and finishes.
        if (man.direction == 4) {
            if (man.worldZ < targetZ) {
                man.worldZ = targetZ
                finish()
            }
        } else if (man.worldZ > targetZ) {
            man.worldZ = targetZ
            finish()
        }
    }

    /**
     * Going back to walking and searching past the current lane moves the man on to the edge of
     * the next lane.
     */
    private fun waitForCar() {
        setState(STATE_WALKING)
        findCarToCross()
    }

    /**
     * Visibility is refreshed only on a real change, so entering the waiting state hides the body
     * and leaving it shows the body again while playing.
     */
    private fun setState(value: Int) {
        if (state == value) return
        state = value
        updateVisibility()
    }

    private fun onTimeout() {
        timeLeftMs = -1L
        if (timeLeftMs != -1L) return
        checkCarCrossed()
    }

    private fun adjustZIfWalking() {
        if (state == STATE_WALKING && !paused) {
            snapToTarget()
        }
    }

    fun setTargetZ(value: Float) {
        targetZ = value
    }

    fun setTargetX(value: Float) {
        targetX = value
    }

    /**
     * Returns the vehicle whose front is nearest before the man's x. A vehicle whose span already
     * covers his x, with its front past him but its back not yet, is returned at once.
     */
    private fun findVehicleAhead(car: StreetWithLanes): StreetVehicle? {
        var minDa = Float.MAX_VALUE
        var closest: StreetVehicle? = null
        for (actor in car.actors) {
            if (actor !is StreetVehicle) continue
            val dir = AngleUtil.directionSign(actor.direction)
            val da = dir * (man.worldX - (actor.worldX + actor.getScaledWidth() * dir / 2))
            if (da >= 0) {
                if (da < minDa) {
                    minDa = da
                    closest = actor
                }
            } else {
                var data = dir * (man.worldX - (actor.worldX - actor.getScaledWidth() * dir / 2))
                if (data > 0) {
                    closest = actor
                    break
                }
            }
        }
        return closest
    }

    override fun doPlay(play: Boolean) {
        if (man.isDisposed) return
        updateVisibility()
    }

    /**
     * Only other men with the same direction and a different z count, and only those ahead: larger
     * z for direction 3, smaller z otherwise. The nearest of them becomes the leader, and minSafeZ
     * takes the smallest size below man.pinnedX. A leader whose previous chain already holds this
     * man is dropped, so the chain cannot loop.
     */
    private fun updateLeader() {
        minSafeZ = -1f
        var leader: BaseMan? = null
        val n = avenue.actors.size
        for (i in 0 until n) {
            val m = avenue.actors[i] as BaseMan
            if (man === m) continue
            if (man.direction != m.direction || m.worldZ == man.worldZ) continue
            if ((m.worldZ > man.worldZ) == (man.direction == 3)) {
                if ((m.size < man.pinnedX) && ((minSafeZ == -1f) || (m.size < minSafeZ))) {
                    minSafeZ = m.size
                }
                if (leader == null) {
                    leader = m
                } else if ((m.worldZ < leader.worldZ) == (m.direction == 3)) {
                    leader = m
                }
            }
        }
        if (man === leader) {
            severe("same man")
        }
        if (leader != null && leader.isInPreviousChain(man, 0)) {
            severe("myMan prev loop, myMan.z=${man.worldZ}, prev.z=${leader.worldZ}")
            leader = null
        }
        man.previousMan = leader
        applyMotion()
    }

    /**
     * Picks the lane ahead whose edge, 4 units outside the lane, is closest, and skips the lane
     * just crossed. Example: direction 3 at z 50 with a lane z1 of 80 gives dz 26 and carEdgeZ 76.
     * If no lane is left, currentCar is null and carEdgeZ is NaN.
     */
    private fun findCarToCross() {
        val ignoreCar = currentCar
        currentCar = null
        var targetDz = Float.NaN
        carEdgeZ = Float.NaN
        val n = avenue.myEntries.size
        for (i in 0 until n) {
            val entry = avenue.myEntries[i]
            if (entry.myArea !is StreetWithLanes) continue
            val car = entry.myArea as StreetWithLanes
            if (ignoreCar === car) continue
            var dz = actor.worldZ - (car.z2 + 4)
            var z = car.z2 + 4f // car front z
            if (man.direction == 3) {
                dz = car.z1 - 4 - actor.worldZ
                z = car.z1 - 4f
            }
            if (dz < 0) continue
            if (targetDz.isNaN() || dz < targetDz) {
                targetDz = dz
                carEdgeZ = z
                currentCar = car
            }
        }
    }

    private fun applyMotion() {
        // size starts from pinnedX and is lowered to minSafeZ when a man ahead has a smaller size,
        // before vz is updated.
        man.size = man.pinnedX
        if (minSafeZ != -1f) man.size = minSafeZ
        man.updateVz()
    }

    private fun updateVisibility() {
        man.bodyAccess.enabled = play && (state != STATE_WAITING)
    }

    override fun doDispose() {
        man.previousMan = null
        armature.removeListener("loopComplete", loopListener)
        avenue.actorAdded.removeListener(streetAListener)
        avenue.actorRemoved.removeListener(streetBListener)
    }

    override fun doStart() {
        man.previousMan = null
        val armatureName = if (man.direction == 3) "Back" else "Front"
        man.bodyAccess.setTrackName("walk")
        armature = checkNotNull(man.bodyAccess.selectArmature(armatureName))
        myStartX = man.worldX
        if (targetX.isNaN()) targetX = myStartX
        myStartZ = man.worldZ
        updateLeader()
        findCarToCross()
        man.bodyAccess.play()
        man.bodyAccess.enabled = play
        // The listeners are attached only after the leader and the lane are known, and doDispose
        // removes the same three listeners.
        armature.addListener("loopComplete", loopListener)
        avenue.actorAdded.addListener(streetAListener)
        avenue.actorRemoved.addListener(streetBListener)
    }

    override fun doTick(delta: Long) {
        when (state) {
            StreetCrossingBehavior.STATE_WALKING -> {
                val distZ = man.vz * delta
                val worldZ = man.worldZ + distZ
                val prev = man.previousMan
                // don't step past the man ahead
                if (prev == null || (worldZ > prev.worldZ) != (man.direction == 3)) {
                    man.worldZ = worldZ
                }
                checkCarCrossed()
                // x follows z in a straight line. Start z 0, target z 100 and current z 25 give k
                // 0.25, so x moving from 10 to 50 is now 20.
                val k = (man.worldZ - myStartZ)/(targetZ - myStartZ)
                man.worldX = myStartX + (targetX - myStartX) * k
                // Walking is set when the new z is within 30 scaled units of any enabled crossing
                // point; for example, z 50 and a point at 70 with scale 1.
                val minCrossingDz = 30 * man.landscapeVectorScale
                val crossingPoints = avenue.points
                if (crossingPoints != null) {
                    var nearCrossing = false
                    for (i in crossingPoints.indices) {
                        val entry = crossingPoints[i]
                        if (entry.isEnabled && abs(worldZ - entry.z) < minCrossingDz) nearCrossing = true
                    }
                    man.setWalking(nearCrossing)
                }
                if (paused) snapToTarget()
            }
            StreetCrossingBehavior.STATE_WAITING -> {
                // The timer counts down by the tick delta. Once it drops below zero, the lane edge
                // test runs again and checks traffic again.
                timeLeftMs -= delta
                if (timeLeftMs < 0) {
                    onTimeout()
                }
            }
        }
    }

    companion object {
        private const val STATE_WALKING = 1
        private const val STATE_WAITING = 2
    }
}
