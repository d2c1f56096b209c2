/*
 * Keeps a street stocked with walking, sitting and waiting men and replenishes it over time.
 * start() fills the street once with bench sitters, cafe guests, wait-area men and walkers up to a
 * target count, then arms a SpawnScheduler with a 20 s interval and that target. Each scheduler
 * spawn event spawns one man from an entrance and recomputes the target. The men list is changed
 * only through addMan/removeMan, and each change pushes the new size to the scheduler and the
 * color transform. dispose() undoes the subscriptions made in start() and does so only once.
 */
package yo.nativeland.shared.town.street

import java.util.ArrayList
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import rs.core.severe
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.service.CrashReporter
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.nativeland.shared.town.bench.BenchSitter
import yo.nativeland.shared.town.bench.BenchSittingScript
import yo.nativeland.shared.town.cafe.CafeChairLocation
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManCarBoardingScript
import yo.nativeland.shared.town.man.ManGenerator
import yo.nativeland.shared.town.man.ManRouteScript
import yo.nativeland.shared.town.man.StreetRouter
import yo.nativeland.shared.town.waitarea.WalkOutScript
import kotlin.random.Random

/**
 * Open so subclasses can override pickDestination and createMan.
 */
open class StreetPopulator(val streetLife: StreetLife) {



    /**
     * Its getDayFactor() scales the target count, bench occupancy and wait-area counts.
     */
    val density = TimeOfDayFactor(streetLife.landscapeContext)
    /**
     * Base number of men on the street
     */
    var baseCount = 25
    /**
     * populate() subtracts its size from the target, and updateMenCount() reports the size
     * whenever it changes.
     */
    private val men = ArrayList<BaseMan>()
    /**
     * Used to find paths beween streets
     */
    val routeFinder = StreetRouter(streetLife)

    /**
     * Time controller of the landscape context
     */
    private val clock = streetLife.landscapeContext.renderer.ticker

    /**
     * Generates man creation events in time
     */
    private val walkTimer = SpawnScheduler(clock)
    /**
     * Creates man objects by specified pattern or at random
     */
    val manFactory = ManGenerator(streetLife.creatureContext)


    /**
     * Holds -1 until updateCafeTimer() first sets it from the clock in start().
     */
    private var nextCafeTime = -1f

    /**
     * Created lazily by updateCrowd() the first time the monitor is active, and then only toggled.
     */
    private var crowdDirector: SantaStreetSpawner? = null
    /**
     * Makes dispose() a no-op after the first call.
     */
    private var disposed = false

    /**
     * Recomputes the spawn target only when the landscape moment itself changed, not on every
     * context change.
     */
    private val contextListener = object : ObjectEventListener<Any?> {
        fun onDelta(value: DeltaEvent) {
            // Assumes changeEvent always delivers a DeltaEvent carrying a ContextDelta, otherwise
            // the cast throws.
            val e = value.delta as ContextDelta
            val momentDelta = e.momentDelta
            if (momentDelta != null && momentDelta.momentChanged) {
                resetWalkTimer()
            }
        }
        override fun onEvent(e: Any?) {
            onDelta(e as DeltaEvent)
        }
    }



    private val timeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateCrowd()
        }
    }

    /**
     * Each scheduler tick spawns one man from an entrance, then refreshes the target and the
     * interval.
     */
    private val refreshListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            refreshMen(true)
            resetWalkTimer()
        }
    }


    /**
     * Sets the sitting flags before initialize(), the same as the type-6 branch of createMan, but
     * attaches no exit listener.
     */
    private fun createSeatedMan(): BaseMan {
        val man = manFactory.create(6)
        man.canSit = true
        man.isWanderer = false
        man.initialize()
        return man
    }



    /**
     * Returns a random gate.
     */
    private fun pickRandomLane(): BaseStreet {
        // Truncation gives an index in [0, size), for example size 4 and a roll of 0.99 give 3, so
        // locations must not be empty.
        val i = (Random.nextFloat() * streetLife.locations.size).toInt()
        return streetLife.locations[i]
    }

    /**
     * Picks a start location for a man when the street is populated
     */
    private fun randomiseRoute(man: BaseMan): StreetLocation {
        if (man.isProfileProjection) return randomiseExit(null)

        // Splits starts evenly between a street exit point and an avenue point, and uses the
        // street point whenever there are no avenues.
        return if (Random.nextFloat() < 0.5 || man.isProfileProjection || streetLife.avenues.size == 0) {
            randomiseExit(null)
        } else {
            randomiseAvenueLocation(null)
        }
    }

    /**
     * Profile-projection men stay on their own RandomStreet and end at the opposite anchor: start
     * anchor 1 leaves i at 2, anchor 2 sets i to 1, and anchor -1 picks either end at random;
     * other men go through pickDestination.
     */
    fun randomiseRouteFinish(man: BaseMan, start: StreetLocation, z: Boolean = false): StreetLocation {
        if (man.isProfileProjection) {
            check(start.road is RandomStreet) { "start.road is not Street for profileProjection" }
            val anchor = start.anchor
            var i = 2
            if (if (anchor == -1) Random.nextFloat() < 0.5 else start.anchor != 1) {
                i = 1
            }
            if (start.road !is RandomStreet) {
                severe("road is not Street")
            }
            return randomiseStreetEntrance(start.road as RandomStreet, i)
        }
        return pickDestination(man, start, z)
    }

    private fun maybeSpawnSpecialMan(): BaseMan? {
        val context = streetLife.landscapeContext
        // The holiday roll comes first and the monitor roll runs only if it fails, so with both
        // active the chance is 1 - 0.8 × 0.9 = 0.28.
        return if ((context.momentEvent.isHoliday(3) && Random.nextFloat() < 0.2)
                || (context.monitor.isActive() && Random.nextFloat() < 0.1)) {
            val man = manFactory.create(5)
            man.initialize()
            man
        } else null
    }

    /**
     * Gives a type-4 man a 50% chance only inside the isMorningRush or isDusk windows, and returns
     * null otherwise.
     */
    private fun maybeSpawnType4Man(): BaseMan? {
        if (isMorningRush()) {
            if (Random.nextFloat() < 0.5) {
                val man = manFactory.create(4)
                man.initialize()
                return man
            }
        } else if (isDusk() && Random.nextFloat() < 0.5) {
            val man = manFactory.create(4)
            man.initialize()
            return man
        }
        return null
    }

    private fun updateCafeTimer() {
        val cafe = streetLife.cafe ?: return
        // The delay shrinks with a brighter cafe and more chairs: light 0.5, a timer draw of 10
        // and 4 chairs give 1/0.5 × 10 / 4 = 5 time units.
        val f = 1 / cafe.getLightLevel() * cafe.timer.random() / cafe.chairCount
        nextCafeTime = clock.currentTime + f

    }

    /**
     * Sets new target men count
     * and starts to create / remove people
     */
    private fun resetWalkTimer() {
        // Called from start(), after each spawn and on moment changes, so the cap always follows
        // the current time of day and events.
        val k1 = computeTargetCount()
        val d = 20f
        walkTimer.setIntervalMs(d * 1000f)
        walkTimer.setMaxCount(k1)
        walkTimer.update()
    }

    private fun updateCrowd() {
        val context = streetLife.landscapeContext
        val useCrowd = context.monitor.isActive()
        if (useCrowd && crowdDirector == null) {
            crowdDirector = SantaStreetSpawner(this)
        }

        crowdDirector?.setActive(useCrowd)
    }

    /**
     * Does nothing when the cafe is dark or the weather is cold, or when pickChair finds no chair;
     * otherwise it routes a new seated man from a street entrance to the chair.
     */
    private fun spawnCafeCustomers() {
        val cafe = streetLife.cafe
        if (cafe == null || !cafe.isLit || !cafe.isWarmWeather()) return
        val location = cafe.pickChair(true)
        if (location != null) {
            val man = createSeatedMan()
            val start = randomiseEntrance(man)
            val fwd = routeFinder.findRoute(start, location)
            man.runScript(ManRouteScript(man, fwd))
        }
    }

    /**
     * Returns how many men are expected to be on street when street is refreshed.
     */
    private fun computeTargetCount(): Int {
        // Example: a baseCount of 25 and a factor of 0.6 truncate to 15, a holiday doubles that to
        // 30 and an active monitor adds 2 for 32. Disabled men or a weather error give 0.
        val context = streetLife.landscapeContext
        if (StreetLife.isUseMans && context.weather.getError() == null) {
            val factor = density.getDayFactor()
            var count = (baseCount * factor).toInt()
            if (context.momentEvent.isHoliday(3)) {
                count *= 2
            }
            if (context.monitor.isActive()) {
                count += 2
            }
            return count
        }
        return 0

    }

    private fun isDusk(): Boolean {
        val h = streetLife.landscapeContext.time
        val hour = h.getHoursOfDay()
        // Both bounds are exclusive.
        return hour > 14 && hour < 16
    }

    /**
     * Returns true if current time should be treated as morning rush hour.
     */
    private fun isMorningRush(): Boolean {
        val h = streetLife.landscapeContext.time
        val hour = h.getHoursOfDay()
        return hour > 8 && hour < 9
    }

    private fun updateMenCount() {
        val size = men.size
        // The scheduler compares this active count with the max count set in resetWalkTimer.
        walkTimer.setActiveCount(size)
        streetLife.landscapeContext.colorTransform.setMenCount(size)
    }

    /**
     * Fills the street with men: benches, cafe, wait areas,
     * then walkers up to the target count.
     */
    fun populate(i: Int = -1) {
        if (StreetLife.isUseMans && streetLife.landscapeContext.weather.getError() == null) {
            seatBenchMen()
            seatCafeMen()
            spawnWaitAreaMen()
            val count = (if (i == -1) computeTargetCount() else i) - men.size
            for (k in 0 until count) {
                this.refreshMen(false)
            }
        }
    }

    /**
     * Sit men on benches.
     */
    private fun seatBenchMen() {

        val k1 = density.getDayFactor()

        streetLife.benches.let {
            val j = it.size
            for (i in 0 until j) {
                val bench = it[i]

                if (bench.isAvailable) {
                    val n = bench.seatCount
                    for (k in 0 until n) {
                        // A seat is filled with probability spacing × day factor, for example 0.4
                        // × 0.5 gives 20% per seat.
                        if (Random.nextFloat() > bench.spacing * k1) continue
                        // Checked per seat, so a bench whose occupancy has not changed gets no new
                        // sitters.
                        if (!bench.isOccupancyChanged) continue
                        val man = createMan(6)
                        man.onExit.add(manExitListener)
                        val seat = bench.occupySeat(man, k)
                       // A missing seat is reported to CrashReporter instead of being thrown, and
                       // the man then gets no sitting script.
                       if (seat == null) {
                           CrashReporter.instance.recordException(IllegalStateException("seat not found"))
                       } else  {
                           val seatingScript = BenchSittingScript(bench, seat)
                           seatingScript.setSittingDown(true)
                           man.runScript(seatingScript)
                       }
                    }
                }
            }
        }
    }

    /**
     * Detaches itself from the man first, removes him from streetLife only if he is still listed,
     * and disposes him in every case.
     */
    private val manExitListener = object : ObjectEventListener<Any?> {
        fun onActorExit(e: ActorEvent) {
            val man = e.actor as BaseMan
            man.onExit.remove(this)
            if (streetLife.hasMan(man)) streetLife.removeActor(man)
            man.dispose()
        }

        override fun onEvent(e: Any?) {
            onActorExit(e as ActorEvent)
        }
    }


    private fun seatCafeMen() {
        val cafe = streetLife.cafe
        if (cafe == null || !cafe.isLit || !cafe.isWarmWeather()) return
        val density = cafe.getLightLevel() * cafe.chairCount
        // The band of ±0.75 around the expected chairs (light × chairCount) plus 0.5 is clamped to
        // [0, chairCount] and floored below, so light 0.5 and 4 chairs give a count of about 1 to
        // 3.
        val n1 = RandomUtils.interpolate(density - 0.75f, density + 0.75f) + 0.5f
        var k = floor(min(cafe.chairCount.toFloat(), max(0f, n1)).toDouble()).toInt()
        // The first two chairs are filled directly, and any remainder adds at most one more man on
        // a chair from pickChair.
        if (k >= 2) {
            val locations = cafe.chairs
            seatAtCafe(locations[0])
            seatAtCafe(locations[1])
            k -= 2
        }
        if (k != 0) {
            val i = cafe.pickChair(true)
            seatAtCafe(i)
        }
    }

    fun randomiseAvenueEntrance(b1In: StreetSegment? = null): StreetLocation? {
        // Returns null before streetLife is ready, and randomiseEntrance then falls back to a
        // street entrance.
        if (!streetLife.isReady) return null
        var b1 = b1In
        if (b1 == null) {
            val i = (Random.nextFloat() * streetLife.avenues.size).toInt()
            b1 = streetLife.avenues[i]
        }
        val y1 = StreetLocation()
        y1.road = b1
        y1.anchor = 2
        y1.direction = 3
        // Places the man at the avenue's z1 end and takes x from the avenue line at that z for
        // direction 3.
        y1.z = b1.z1.also { y1.x = b1!!.interpolateAt(it, 3) }
        return y1
    }


    fun randomiseAvenueLocation(b1In: StreetSegment?, h1: Int = 0): StreetLocation {
        var b = b1In
        if (b == null) {
            val i = (Random.nextFloat() * streetLife.avenues.size).toInt()
            b = streetLife.avenues[i]
        }
        val y = StreetLocation()
        y.road = b
        // Picks a uniform z along the avenue. If that z falls on a street, it is pushed 1 unit
        // past either end of that street's z range.
        y.z = b.z1 + (b.z2 - b.z1) * Random.nextFloat()
        val street = streetLife.findStreetAtZ(y.z)
        if (street != null) {
            y.z = if (Random.nextFloat() < 0.5) street.z2 + 1 else street.z1 - 1
        }
        // With the default h1 of 0, direction and x keep their StreetLocation defaults.
        if (h1 != 0) {
            y.direction = h1
            y.x = b.interpolateAt(y.z, h1)
        }
        return y
    }

    /**
     * Returns entrance to streets
     */
    fun randomiseEntrance(man:BaseMan):StreetLocation {
        if (man.isProfileProjection) return randomiseExit(null)
        // Before streetLife is ready every entrance is a street entrance; after that it is 70%
        // street and 30% avenue.
        val f1:Float =
            if (!streetLife.isReady) 1.0f else 0.7f
        val i = Random.nextFloat()
        var l: StreetLocation? = null
        if (i < f1) {
            l = randomiseStreetEntrance()
        } else if (i < 1.0f) {
            l = randomiseAvenueEntrance(null)
            if (l==null) l = randomiseStreetEntrance()
        }
        // nextFloat() is below 1, so one branch always assigns l.
        return checkNotNull(l)
    }



    fun routeBetween(start: StreetLocation, finish: StreetLocation): ArrayList<StreetLocation> {
        return routeFinder.findRoute(start, finish)
    }


    /**
     * Returns a random street picked through the man street indices
     */
    fun randomStreet(): RandomStreet {
        // Only streets listed in manStreetIndices can be chosen.
        val i = streetLife.manStreetIndices[(Random.nextFloat() * streetLife.manStreetIndices.size).toInt()]
        val road: RandomStreet = streetLife.streets[i]
        return road
    }

    /**
     * Returns entrance to a random street
     * @param t1In street to take entrance from, random if null.
     */
    fun randomiseStreetEntrance(t1In: RandomStreet? = null, iIn:Int = -1):StreetLocation {
        var t1 = t1In
        if (t1 == null) t1 = randomStreet()
        val y1 = StreetLocation()
        y1.road = t1
        var i = iIn
        if (i == -1) i = if (Random.nextFloat() < 0.5) 1 else 2
        y1.anchor = i
        // Anchor 1 pairs x1 with direction 2, and anchor 2 pairs x2 with direction 1.
        if (y1.anchor == 1) {
            y1.x = t1.x1
            y1.direction = 2
        } else {
            y1.x = t1.x2
            y1.direction = 1
        }
        val i1 = Random.nextFloat()
        // 1 - i1 is also uniform, so z is spread evenly between z1 and z2.
        y1.z = t1.z1 + (t1.z2 - t1.z1) * (1 - i1)
        return y1
    }

    /**
     * Returns an exit location on the given street, or on a random street if none is given.
     */
    fun randomiseExit(t1: RandomStreet?): StreetLocation {
        var b1 = t1
        if (b1 == null) {
            b1 = randomStreet()
        }
        val y1 = StreetLocation()
        y1.road = b1
        y1.x = b1.randomX()
        y1.z = b1.randomZ()
        // Unlike an entrance, an exit point has a random x and z and a random direction, with the
        // anchor left unset.
        y1.direction = if (Random.nextFloat() < 0.5) 1 else 2
        return y1
    }

    /**
     * Returns a special man for the current moment, or null
     */
    protected fun randomSpecialMan(): BaseMan? {
        return maybeSpawnSpecialMan()
    }

    /**
     * Returns destination location
     * Param y1 describes start location
     */
    protected open fun pickDestination(man:BaseMan, y1: StreetLocation?, z:Boolean): StreetLocation {
        val c0 = streetLife.waitAreas
        val d1 = Random.nextFloat()
        // The wait-area chance is 0.2 per area, so 2 areas give 40%, 5 or more always pick a wait
        // area, and none skip this branch.
        val d2 = c0.size * 0.2

        // with some probability we head to a wait area
        if (d1 < d2) {
            val c1 = c0[RandomUtils.randomIntIn(0, c0.size - 1)]
            return c1.createLocation()
        }

        // with some probability we seat on bench
        if (ManGenerator.isOfType(man, 6)) {
            val benches = streetLife.seatBenches

                val i = Random.nextFloat()
                if (i < benches.size * 0.2) {
                    val b1 = benches[RandomUtils.randomIntIn(0, benches.size - 1)]
                    val seatingScript = b1.createBenchSitter(man)
                    // this way we go bench to bench
                    if (seatingScript != null && y1 is BenchSitter) {
                        if (y1.seat.bench !== seatingScript.seat.bench) {
                            return seatingScript
                        }
                    }
                }

        }

        val f1:Float
        val f2:Float

        // Example when ready with location managers and z false: street below 0.5, avenue up to
        // 0.75, gate for the last 25%. With z true or no managers it is 70% street, 30% avenue and
        // no gate.
        if (z || !streetLife.hasLocationManagers()) {
            f1 = 0.7f
            f2 = 1f
        } else {
            f1 = 0.5f
            f2 = 0.75f
        }

        // When not ready, or for a projection, f equals f2, so the avenue range is empty: 75%
        // street and 25% gate with managers, or all street without.
        val f:Float = if (streetLife.isReady && !man.isProfileProjection) f1 else f2


        val i1 = Random.nextFloat()
        var l: StreetLocation? = null
        // choose a random street
        if (i1 < f) {
            val i = streetLife.manStreetIndices[(Random.nextFloat() * streetLife.manStreetIndices.size).toInt()]
            val t1 = streetLife.roads[i] as RandomStreet
            val h = if (Random.nextFloat() < 0.5) 1 else 2
            // If the draw lands on the start's own road end, the opposite anchor is used so the
            // route does not end where it began.
            l = if (y1 != null && y1.road === t1 && y1.anchor == h) { // whoops, we're on the same road
                val h1 = if (y1.anchor == 1) 2 else 1
                randomiseStreetEntrance(t1, h1)
            } else {
                randomiseStreetEntrance(t1, h)
            }
            // choose a random location on an avenue
        } else if (i1 < f2) {
            var i = (Random.nextFloat() * streetLife.avenues.size).toInt()
            var b1 = streetLife.avenues[i]
            if (y1 != null && y1.road === b1) // whoops, we're on the same road
            {
                // Moves to the next avenue, wrapping around. With only one avenue it stays the
                // same.
                i = (i + 1) % streetLife.avenues.size
                b1 = streetLife.avenues[i]
            }
            l = randomiseAvenueEntrance(b1)
            // choose a gate
        } else if (i1 < 1.0f) {
            // A start that is a BaseStreet is passed on to randomiseGate as the starting gate.
            val startGate = if (y1 is BaseStreet) y1 else null
                l = streetLife.randomiseGate(startGate)
        }
        return checkNotNull(l)
    }

    protected fun spawnMan(type: Boolean) {
        // For tick spawns (type true), a cafe customer takes priority once the cafe timer has run
        // out, then a 10% car performer if cars and location managers exist.
        if (type && streetLife.cafe != null && nextCafeTime < clock.currentTime) {
            spawnCafeCustomers()
            updateCafeTimer()
            return
        }
        if (type && Random.nextFloat() < 0.1 && StreetLife.isUseCars && streetLife.carController != null && streetLife.hasLocationManagers()) {
            spawnPerformer()
            return
        }
        val man = createMan(-1)
        man.onExit.add(this.manExitListener)
        var isRush = false
        var canStick = false
        // For type-4 men, the morning rush sets canStick, which is passed to pickDestination as z
        // and drops gates from the choice. Dusk sets isRush, which skips the lane check below.
        if (man.type == 4) {
            canStick = isMorningRush()
            if (!canStick) {
                isRush = isDusk()
            }
        }
        // In 25% of tick spawns a random lane is tested, and an inactive lane consumes the man
        // through onManLeave without giving him a route.
        if (type && !isRush && Random.nextFloat() < 0.25) {
            val t1 = pickRandomLane()
            if (!t1.isActive) {
                t1.onManLeave(man)
                return
            }
        }
        val loc = if (type) randomiseEntrance(man) else randomiseRoute(man)
        val dest = randomiseRouteFinish(man, loc, canStick)
        val m = routeFinder.findRoute(loc, dest)
        man.runScript(ManRouteScript(man, m))
    }

    fun getCrowdDirector(): SantaStreetSpawner? {
        return crowdDirector
    }

    /**
     * Returns true when time of day and temperature allow usual men on the street
     */
    protected fun isPleasantWeather(): Boolean {
        val context = streetLife.landscapeContext
        val hour = context.time.getHoursOfDay()
        val t1 = context.weather.temperature.value
        // Allows hours 7 through 21 inclusive, and counts an unknown (NaN) temperature as
        // acceptable.
        return !(hour < 7 || hour > 21) && (t1.isNaN() || t1 >= -30)
    }

    fun spawnWaitAreaMen() {
        for (w in streetLife.waitAreas) {
            val k1 = density.getDayFactor()
            // Adding 1 minus a random fraction before truncating rounds randomly, so capacity ×
            // factor = 2.3 gives 3 men about 30% of the time and 2 otherwise.
            val count = (w.capacity * k1 + 1 - Random.nextFloat()).toInt()
            for (i in 0 until count) {
                val location = w.createExitLocation()
                val man = createMan(-1)
                man.onExit.add(this.manExitListener)
                man.placeAt(location)
                val script = WalkOutScript(w, man)
                man.runScript(script)
            }
        }

    }

    /**
     * Unlike createManOfType, this attaches the exit listener so the man is cleaned up when he
     * leaves.
     */
    fun createWanderingMan():BaseMan {
        val man = manFactory.createRandom()
        man.initialize()
        man.onExit.add(manExitListener)
        return man
    }

    /**
     * Removes only the subscriptions and timers set up in start(), and does not dispose the men
     * already on the street.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        val context = streetLife.landscapeContext
        context.changeEvent.remove(contextListener)
        context.monitor.onChange.remove(timeListener)
        manFactory.dispose()
        walkTimer.spawnEvent.remove(refreshListener)
        walkTimer.cancel()
        crowdDirector?.stop()
        crowdDirector = null
    }

    /**
     * With i = -1 the type depends on the weather: pleasant weather tries a type-4 man, then a
     * special one, then type 1, and other weather tries a special one, then type 3. An explicit
     * type skips the special draws.
     */
    open fun createMan(i: Int):BaseMan {
        val weather = isPleasantWeather()
        var man: BaseMan? = null
        var ii = i
        if (i == -1) {
            ii = (if (!weather) 3 else 1)
            if (weather) man = maybeSpawnType4Man()
            if (man == null) man = randomSpecialMan()
        }
        if (man == null) {
            man = manFactory.create(ii)
            if (ii == 6) {
                man.canSit = true
                man.isWanderer = false
            }
            man.initialize()
        }
        return man!!
    }

    fun createManOfType(i: Int): BaseMan {
        val man = manFactory.create(i)
        man.initialize()
        return man
    }

    fun refreshMen(type: Boolean) {
        spawnMan(type)
    }

    fun seatAtCafe(chair: CafeChairLocation?) {
        createSeatedMan().placeAt(chair)
    }

    fun spawnPerformer() {
        val man = createManOfType(1)
        // Picks a random location manager and returns silently unless it is a HouseDoorStreet.
        val destination = streetLife.locationsManagers
        val max = destination.size
        val i2 = (Random.nextFloat() * max).toInt()
        val street = destination[i2] as? HouseDoorStreet
        if (street == null) return
        val routeType = if (Random.nextFloat() < 0.5) 1 else 2
        val script = ManCarBoardingScript(man, street, routeType)
        // The script drives the man and the car by itself, on the landscape's ticker.
        val ticker = streetLife.landscapeContext.renderer.ticker
        val tickListener = ObjectEventListener<Long> { script.tick(ticker.deltaMs) }
        ticker.onTick.addListener(tickListener)
        // The tick listener lives exactly as long as the script and is detached on its finish
        // signal.
        script.onFinishSignal.add { ticker.onTick.removeListener(tickListener) }
        script.start()
    }

    fun start() {
        // The spawn listener is attached before populate(), and the context and monitor listeners
        // only afterwards, so moment and monitor changes are handled only once the street is
        // filled.
        walkTimer.spawnEvent.add(refreshListener)
        populate()
        resetWalkTimer()
        updateCafeTimer()
        updateCrowd()
        val context = streetLife.landscapeContext
        context.changeEvent.add(contextListener)
        context.monitor.onChange.add(timeListener)

    }

    companion object

    /**
     * Does not check for duplicates. removeMan removes the first match only.
     */
    fun addMan(man:BaseMan) {
        men.add(man)
        updateMenCount()
    }

    fun removeMan(man: BaseMan) {
        var i1:Int = men.indexOf(man)
        // Logs and returns when the man is missing, leaving the count unchanged.
        if (i1 == -1) {
            severe("Man.dispose(), man not found in StreetLife.men")
            return
        }
        men.removeAt(i1)
        updateMenCount()
    }
}
