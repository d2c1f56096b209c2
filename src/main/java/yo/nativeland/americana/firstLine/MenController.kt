/*
 * Decides what each man does around one house door and one bench, and keeps a busy flag for when
 * the door is in use. Seat and spawn events do nothing here until registerListeners attaches
 * seatListener and doorListener; the gate calls createScript directly. Most door scripts built
 * here set busy when they start and clear it when they end, and each change of busy is copied to
 * the gate's active flag. Walks that leave by the street end in walkToGate, which asks the shared
 * route finder for a route starting at the gate.
 */
package yo.nativeland.americana.firstLine

import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.script.Script
import rs.lib.mp.script.SeriesScript
import yo.nativeland.shared.town.bench.Bench
import yo.nativeland.shared.town.bench.BenchSeat
import yo.nativeland.shared.town.bench.BenchSitter
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManDoorScript
import yo.nativeland.shared.town.man.ManRouteScript
import yo.nativeland.shared.town.street.BaseStreet
import yo.nativeland.shared.town.street.DoorStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLocation

class MenController(
    private var street: RandomStreet,
    bench: Bench,
    doorLocation: DoorStreet,
    private var gateLocation: BaseStreet,
    private val baseCoordinate: Float,
) {
    var bench: Bench = bench
        private set
    var doorLocation: DoorStreet = doorLocation
        private set

    /**
     * True while a script built here that uses the door is running; setBusy mirrors it into
     * gateLocation.active.
     */
    private var busy = false

    private val seatListener = object : Bench.SeatListener {
        override fun onSeatOccupied(seat: BenchSeat, man: BaseMan) {
            // nextFloat is in [0, 1), so this is a 50% roll, and a busy door always forces the
            // street walk.
            val useDoor = kotlin.random.Random.Default.nextFloat() < 0.5f && !busy
            val script = if (useDoor) {
                createDoorWalk(seat)
            } else {
                createStreetWalk(seat)
            }
            man.runScript(script)
        }
    }

    /**
     * Runs when a man appears at the door: he is put through the door, then either sent to a bench
     * seat or walked out to baseCoordinate and on to the gate.
     */
    private val doorListener = object : DoorStreet.SpawnHandler {
        override fun onSpawn(location: DoorStreet, man: BaseMan) {
            if (busy) {
                severe("Door is busy")
            }
            doorLocation.getDoor().enterDoor(man)

            // All four must hold; for example an unpinned man always gets the door entry script,
            // whatever the roll.
            val useBench = man.pinned &&
                bench.isAvailable &&
                bench.isOccupancyChanged &&
                kotlin.random.Random.Default.nextFloat() < 0.5f

            val script = if (useBench) {
                // error throws IllegalStateException if assignSeat gives no seat.
                val seat = bench.assignSeat(man) ?: error("Required value was null.")
                createSeatScript(seat)
            } else {
                createDoorEntryScript(man)
            }

            // These listeners make busy follow the whole chosen script, on top of the listeners
            // already on the inner door scripts.
            script.startEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o: Any?) {
                    markBusy(o as Script)
                }

                private fun markBusy(value: Script) {
                    this@MenController.setBusy(true)
                }
            })
            script.endEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o: Any?) {
                    markIdle(o as Script)
                }

                private fun markIdle(value: Script) {
                    this@MenController.setBusy(false)
                }
            })
            man.runScript(script)
        }
    }

    /**
     * Called for a man arriving at the gate. A pinned man with a free, changed bench and a winning
     * roll goes to a seat, and so does any man while busy, since the door is taken; otherwise he
     * passes through the door.
     */
    fun createScript(man: BaseMan): Script {
        val useSeat = man.pinned &&
            bench.isAvailable &&
            bench.isOccupancyChanged &&
            kotlin.random.Random.Default.nextFloat() < 0.5f

        return if (useSeat || busy) {
            val seat = bench.assignSeat(man) ?: error("Required value was null.")
            createQuickSeatWalk(seat)
        } else {
            createDoorPassScript(man)
        }
    }

    /**
     * Route from the seat: the seat's x at the bench z, then 2 back in z, then near the door's
     * entry x. An uncancelled finish sends the man through the door.
     */
    private fun createDoorWalk(seat: BenchSeat): ManRouteScript {
        if (busy) {
            severe("Door is busy")
        }

        val man = seat.man ?: error("Required value was null.")
        val path = ArrayList<StreetLocation>()

        path += StreetLocation().apply {
            x = seat.height
            z = bench.worldZ
        }
        path += StreetLocation().apply {
            x = seat.height
            z = bench.worldZ - 2
        }
        path += StreetLocation().apply {
            val door = doorLocation.getDoor()
            // 0.5 minus a value in [0, 1) lies in (-0.5, 0.5], so dx lies in (-doorWidth,
            // doorWidth]; for example doorWidth 10 gives an offset between -10 and 10.
            val dx = door.doorWidth * 2 * (0.5 - kotlin.random.Random.Default.nextFloat())
            x = (door.enterScreenPoint.data[0] + dx).toFloat()
        }

        return ManRouteScript(man, path).apply {
            // busy covers only this route; the door script started on finish does not touch it.
            onFinishCallback = { script: Script ->
                leaveThroughDoor(man, this@MenController, script)
            }
            startEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o1: Any?) {
                    markBusy(o1 as Script)
                }

                private fun markBusy(value: Script) {
                    this@MenController.setBusy(true)
                }
            })
            endEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o1: Any?) {
                    markIdle(o1 as Script)
                }

                private fun markIdle(value: Script) {
                    this@MenController.setBusy(false)
                }
            })
        }
    }

    /**
     * Same first three points as createDoorWalk, then a random z on the street. busy is left
     * alone, and an uncancelled finish routes the man onward from the gate.
     */
    private fun createStreetWalk(seat: BenchSeat): ManRouteScript {
        val man = seat.man ?: error("Required value was null.")
        val door = doorLocation.getDoor()
        val path = ArrayList<StreetLocation>()

        path += StreetLocation().apply {
            x = seat.height
            z = bench.worldZ
        }
        path += StreetLocation().apply {
            x = seat.height
            z = bench.worldZ - 2
        }
        path += StreetLocation().apply {
            val offset = door.doorWidth * 2 * (0.5f - kotlin.random.Random.Default.nextFloat())
            x = door.enterScreenPoint.data[0] + offset
        }
        path += StreetLocation().apply {
            road = street
            z = street.randomZ()
        }

        return ManRouteScript(man, path).apply {
            onFinishCallback = { script: Script ->
                walkOutIfNotCancelled(this@MenController, man, script)
            }
        }
    }

    /**
     * Two steps in order: a door exit facing direction 4 towards the bench z, then a walk to the
     * seat x ending with BenchSitter for the seat. Only the door step sets busy.
     */
    private fun createSeatScript(seat: BenchSeat): SeriesScript {
        if (busy) {
            severe("Door is busy")
        }

        val man = seat.man ?: error("Required value was null.")
        val script = SeriesScript()

        script.add(ManDoorScript(man, doorLocation).apply {
            setTargetDirection(4)
            targetY = bench.worldZ
            startEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o1: Any?) {
                    markBusy(o1 as Script)
                }

                private fun markBusy(value: Script) {
                    this@MenController.setBusy(true)
                }
            })
            endEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o1: Any?) {
                    markIdle(o1 as Script)
                }

                private fun markIdle(value: Script) {
                    this@MenController.setBusy(false)
                }
            })
        })

        script.add(ManRouteScript(man, arrayListOf(
            StreetLocation().apply { x = seat.height },
            BenchSitter(null, seat),
        )).also {
            it.started = true
        })

        return script
    }

    /**
     * Walk in from the gate side: a z in [baseCoordinate + 20, baseCoordinate + 40), then the seat
     * x, then one unit in front of the bench z, then the seat; for example baseCoordinate 860
     * gives z from 880 up to 900.
     */
    private fun createQuickSeatWalk(seat: BenchSeat): ManRouteScript {
        val man = seat.man ?: error("Required value was null.")
        val path = arrayListOf<StreetLocation>(
            StreetLocation().apply {
                z = baseCoordinate + 20 + 20 * kotlin.random.Random.Default.nextFloat()
            },
            StreetLocation().apply { x = seat.height },
            StreetLocation().apply { z = bench.worldZ - 1 },
            BenchSitter(null, seat),
        )
        return ManRouteScript(man, path).also {
            it.started = true
        }
    }

    /**
     * Door exit facing direction 4 towards baseCoordinate. When it ends uncancelled, busy is
     * cleared and the man is routed from the gate; a cancelled end skips both here.
     */
    private fun createDoorEntryScript(man: BaseMan): Script {
        if (busy) {
            severe("Door is busy")
        }

        return ManDoorScript(man, doorLocation).apply {
            setTargetDirection(4)
            targetY = baseCoordinate
            startEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o1: Any?) {
                    markBusy(o1 as Script)
                }

                private fun markBusy(value: Script) {
                    this@MenController.setBusy(true)
                }
            })
            endEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o1: Any?) {
                    markIdle(o1 as Script)
                }

                private fun markIdle(value: Script) {
                    if (value.isCancelled) {
                        return
                    }
                    this@MenController.setBusy(false)
                    this@MenController.walkToGate(man)
                }
            })
        }
    }

    /**
     * Door script facing direction 3 with no target y, used by createScript for men not sent to a
     * seat; busy covers its run.
     */
    private fun createDoorPassScript(man: BaseMan): ManDoorScript {
        if (busy) {
            severe("Door is busy")
        }

        return ManDoorScript(man, doorLocation).apply {
            setTargetDirection(3)
            startEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o1: Any?) {
                    markBusy(o1 as Script)
                }

                private fun markBusy(value: Script) {
                    this@MenController.setBusy(true)
                }
            })
            endEvent.add(object : ObjectEventListener<Any?> {
                override fun onEvent(o1: Any?) {
                    markIdle(o1 as Script)
                }

                private fun markIdle(value: Script) {
                    this@MenController.setBusy(false)
                }
            })
        }
    }

    /**
     * Routes the man from the gate to a finish picked by the populator; findRoute fills route
     * before the script is built.
     */
    private fun walkToGate(man: BaseMan) {
        val houseLocation = gateLocation
        val populator = man.streetLife.menController
        val routeFinder = populator.routeFinder
        val finish = populator.randomiseRouteFinish(man, houseLocation)

        if (finish == houseLocation) {
            severe("start == finish")
        }

        val route = ArrayList<StreetLocation>()
        routeFinder.findRoute(houseLocation, finish, route)
        man.runScript(ManRouteScript(man, route))
    }

    fun registerListeners() {
        bench.seatListener = seatListener
        doorLocation.spawnHandler = doorListener
    }

    /**
     * Repeated values return early, so the gate is touched only on a real change; two starts in a
     * row set active once.
     */
    private fun setBusy(busy: Boolean) {
        if (this.busy == busy) {
            return
        }
        this.busy = busy
        notifyGateBusy()
    }

    private fun notifyGateBusy() {
        gateLocation.active = busy
    }

    companion object {
        /**
         * A cancelled route leaves the man where he stopped; otherwise he passes the door in
         * direction 3, with no busy tracking.
         */
        private fun leaveThroughDoor(man: BaseMan, controller: MenController, script: Script) {
            if (script.isCancelled) {
                return
            }
            val doorScript = ManDoorScript(man, controller.doorLocation).apply {
                setTargetDirection(3)
            }
            man.runScript(doorScript)
        }

        private fun walkOutIfNotCancelled(controller: MenController, man: BaseMan, script: Script) {
            if (!script.isCancelled) {
                controller.walkToGate(man)
            }
        }
    }
}
