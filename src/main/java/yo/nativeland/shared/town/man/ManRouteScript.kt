/*
 * Moves a man through a list of street locations by consuming the head of the route one step at a
 * time. doStart detaches every location, records whether the last one has anchor 1 or 2, makes the
 * first location the man's slot (unless started is already set) and calls startNextPathSegment.
 * That method picks one sub-script from the kind of the current slot and of the next location: a
 * door script, a walk along a street to an x, an avenue crossing to a z, or a plain x or z walk.
 * The finish listener of each sub-script pops route[0], attaches it and makes it the slot, then
 * plans again, until only one location remains. When that last location is reached, its own script
 * is run through runLastSegmentScript. doDispose stops the body and, for an uncancelled route
 * whose end has anchor 1 or 2, reports the man as exited.
 */
package yo.nativeland.shared.town.man

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.creature.WalkBehavior
import yo.nativeland.shared.town.creature.StreetCreatureWalker
import yo.nativeland.shared.town.street.StreetSegment
import yo.nativeland.shared.town.street.HouseDoorStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLocation

class ManRouteScript(man: BaseMan, route: ArrayList<StreetLocation>) : ManScript(man) {
    val route:ArrayList<StreetLocation> = route
    /**
     * Set in doStart from the anchor of the last location and read only in doDispose to decide
     * whether the man exits.
     */
    private var endsOutside = true
    /**
     * When true, doStart skips taking the first location off the route and plans from the slot the
     * man already has.
     */
    var started = false

    private val alignListener = RouteAlignListener(man, this)
    private val walkListener = RouteSegmentListener(man, this)
    /**
     * Internal so that RouteAlignListener can attach it to the z walk it starts.
     */
    internal val advanceListener = RouteAdvanceListener(this, man)

    /**
     * Finishes a plain x walk. Each listener removes itself from the finished script, so it fires
     * once per sub-script and can be attached again to the next one.
     */
    private val jumpListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            val i = e as Script
            i.onFinishSignal.remove(this)
            if (i.isCancelled) return

            val next = route.removeAt(0)
            next.onAttach()

            // The location just popped was the last one, so its own script runs instead of another
            // walk.
            if (route.size == 0) {
                runLastSegmentScript(next)
                return
            }

            man.slot = next
            startNextPathSegment()
        }
    }

    /**
     * Finishes a door script started while the slot is a HouseDoorStreet.
     */
    private val gateListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            val i = e as Script
            i.onFinishSignal.remove(this)
            if (i.isCancelled) return

            onDoorwayScriptFinish()
        }
    }

    init {
        if (route.size == 0) severe("ManRouteScript(), route is empty")
    }

    /**
     * Unlike the other finish paths, this makes the popped location the slot even when it was the
     * last one, and then finishes without running that location's script.
     */
    internal fun onDoorwayScriptFinish() {
        val next = route.removeAt(0)
        next.onAttach()

        man.slot = next

        if (route.size == 0) {
            severe("ManRouteScript.onDoorwayScriptFinish(), path.length == 0, finish")
            finish()
            return
        }

        startNextPathSegment()
    }

    /**
     * When the location provides no script for this man, the route script ends here.
     */
    internal fun runLastSegmentScript(last: StreetLocation) {
        man.slot = last
        val script = last.createScript(man)

        if (script != null) {
            man.runScript(script)
        } else {
            finish()
        }
    }

    /**
     * Gives the listener classes a way to start a sub-script through runSubScript.
     */
    internal fun runSegmentScript(script: Script) {
        runSubScript(script)
    }

    internal fun startNextPathSegment() {
        if (route.size == 0) {
            severe("startNextPathSegment(), path is empty")
            return
        }

        // A detached street life throws only when CoreConfig.debug is set; otherwise it is logged
        // and planning continues.
        if (!man.streetLife.isAttached) {
            val s = "StreetLife is not attached, man=" + man + ", man.parent=" + man.parent
            if (CoreConfig.debug) throw IllegalStateException(s)
            severe(s)
        }

        val next = route[0]
        val slot = man.slot
        var script: Script? = null
        // Leaving a house door: the door's script heads toward the next z. A stopped WalkAction to
        // the same z is used if the door has no script, and either way gateListener advances the
        // route afterwards.
        if (slot is HouseDoorStreet) {
            script = slot.createScript(man, next.z)
            if (script == null) {
                val s = WalkAction(man)
                s.setTargetZ(next.z)
                s.stopped = true
                script = s
            }
            script.onFinishSignal.add(gateListener)
            runSubScript(script)
            return
        }

        // Reaching a house door ends normal planning through one of two branches, and neither adds
        // a finish listener here.
        if (next is HouseDoorStreet) {
            if (next.isActive) {
                /**
                 * replace existing path with new
                 */
                for (i in route) i.onAttach()
                route.clear()
                val road = next.road as RandomStreet
                route.add(man.streetLife.menController.randomiseStreetEntrance(road, if (man.direction != 1) 2 else 1))
                startNextPathSegment()
            } else {
                val script = next.createScript(man)
                if (script == null) throw IllegalStateException("Required value was null.")
                man.runScript(script)
            }
            return
        }

        /**
         * Walk along the street to the next location's x.
         */
        if (slot != null) {
            val building = slot.road
            if (building is RandomStreet) {
                // A NaN x means no fixed x. For a StreetSegment target, x is taken from the
                // segment at the man's current worldZ. If x is still NaN, this branch is skipped.
                var x = next.x
                val road = next.road
                if (road is StreetSegment) {
                    if (x.isNaN()) {
                        x = road.interpolateAt(man.worldZ, next.direction)
                    }
                }
                if (!x.isNaN()) {
                    val walk = StreetCreatureWalker(man, building)
                    // The walker may leave the street only when the next location's anchor is 1 or
                    // 2.
                    walk.exitAllowed = next.anchor == 1 || next.anchor == 2
                    walk.setSide(next.anchor)
                    walk.targetX = x
                    walk.paused = true
                    walk.onFinishSignal.add(alignListener)
                    runSubScript(walk)
                    return
                }
            }
        }

        /**
         * Cross the avenue towards the next location's z.
         */
        if (slot != null) {
            val building = slot.road
            if (building is StreetSegment) {
                var z = next.z
                val road = next.road
                if (road is RandomStreet) {
                    if (z.isNaN()) {
                        z = road.randomZ()
                    }
                }
                // Direction 3 means moving toward a larger z and 4 otherwise; for example, going
                // from worldZ 5 to z 8 gives 3. The target x comes from the segment at the target
                // z for that direction.
                man.direction = if (z > man.worldZ) 3 else 4
                val walk = StreetCrossingBehavior(man, building)
                walk.setTargetZ(z)
                walk.setTargetX(building.interpolateAt(z, man.direction))

                walk.paused = true
                walk.onFinishSignal.add(walkListener)
                runSubScript(walk)
                return
            }
        }
        // Fallback for every other slot kind: when z already matches or is unspecified, only x has
        // to change.
        if (man.worldZ == next.z || next.z.isNaN()) {
            // In these cases no sub-script starts, so no listener fires and the route is not
            // advanced from this call.
            if (man.worldX == next.x) return
            if (next.x.isNaN() && slot == null) return
            if (man.worldZ != next.z && !next.z.isNaN()) {
                severe("both z and x do not match")
                return
            }
            /**
             * Walk to the next location's x.
             */
            val behavior = WalkBehavior(man)
            behavior.paused = true
            if (slot == null) throw IllegalStateException("Required value was null.")
            // An unspecified x falls back to the current slot's x.
            behavior.targetX = if (next.x.isNaN()) slot.x else next.x
            behavior.onFinishSignal.add(jumpListener)
            runSubScript(behavior)
        } else {
            // A walk in z is started only when x already matches or is unspecified. If both x and
            // z differ, the case is only logged.
            if (man.worldX == next.x || next.x.isNaN()) {
                /**
                 * Walk to the next location's z.
                 */
                val walk1 = WalkAction(man)
                walk1.stopped = true
                if (slot == null) throw IllegalStateException("Required value was null.")
                walk1.setTargetZ(if (next.z.isNaN()) slot.z else next.z)
                walk1.onFinishSignal.add(advanceListener)
                runSubScript(walk1)
            } else {
                severe("both z and x do not match")
            }
        }
    }

    override fun doDispose() {
        // The body is stopped only while the man still exists.
        if (!man.isDisposed) {
            man.bodyAccess.stop()
        }
        // A cancelled route never reports an exit, even if its last location has anchor 1 or 2.
        if (!isCancelled && endsOutside) {
            man.exited()
        }
    }

    override fun doStart() {
        // On holiday 2 (St Valentine's Day), half of the routes start with a HeartEffect.
        if (man.landscapeView.context.momentEvent.isHoliday(2) && Random.Default.nextDouble() < 0.5) {
            val effect = HeartEffect(man)
            man.controller = effect
            effect.startWhenReady()
        }

        // Every location is detached up front. Each one is attached again when it is consumed or
        // when the route is discarded at an active door.
        for (i in route) i.onDetach()
        val exitLocation = route[route.size - 1]
        endsOutside = exitLocation.anchor == 2 || exitLocation.anchor == 1

        if (started) {
            startNextPathSegment()
            return
        }
        val next = route.removeAt(0)
        next.onAttach()
        // The slot is assigned only when it differs, so the man keeps the same slot object if it
        // is already that location.
        if (man.slot != next) {
            man.slot = next
        }
        startNextPathSegment()
    }
}
