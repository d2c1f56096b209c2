/*
 * Keeps cars on the streets in step with the hour of day. A SpawnScheduler driven by the
 * renderer's ticker fires spawnEvent, which spawns a car entering the street and reapplies the
 * limits. The scheduler is told the current car count whenever addCar or removeCar changes the
 * list. start() fills the street up to the target count, configures the scheduler and listens for
 * moment changes. dispose() removes both listeners and cancels the scheduler. factory must be
 * assigned before start.
 */
package yo.nativeland.shared.town.street

import kotlin.random.Random
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.interpolator.FloatInterpolator
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.nativeland.shared.town.car.Car
import yo.nativeland.shared.town.car.CarStopBehavior
import yo.nativeland.shared.town.car.FordBunnyCar
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.vehicle.VehicleStateEvent

class StreetCarSpawner(private val host: StreetLife) {
    private val cars = ArrayList<Car>()
    private val spawner = SpawnScheduler(host.landscapeContext.renderer.ticker)

    lateinit var factory: VehicleSpawnBase

    private val spawnListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            spawnCar(true)
            refreshCars()
        }
    }

    private val carStateListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            // Every ActorEvent from a placed FordBunnyCar is cast to VehicleStateEvent. State 2
            // places a new one entering the street, so each placement can chain to the next.
            val e: VehicleStateEvent = value as VehicleStateEvent
            if (e.state == 2) {
                placeStreetCar(true)
            }
        }
    }

    private val deltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = (value.delta as ContextDelta).momentDelta
            // momentDelta may be null, and then nothing is refreshed.
            if (delta?.momentChanged ?: false) {
                refreshCars()
            }
        }
    }

    init {
        spawner.spawnEvent.addListener(spawnListener)
    }

    fun addCar(car: Car) {
        cars.add(car)
        syncSpawner()
    }

    fun removeCar(car: Car) {
        // A car not in the list gives index -1, and removeAt then throws.
        val index = cars.indexOf(car)
        cars.removeAt(index)
        syncSpawner()
    }

    fun dispose() {
        this.host.landscapeContext.changeEvent.removeListener(this.deltaListener)
        this.spawner.spawnEvent.removeListener(this.spawnListener)
        this.spawner.cancel()
    }

    fun start() {
        spawnMissingCars()
        refreshCars()
        this.host.landscapeContext.changeEvent.addListener(deltaListener)
    }

    private fun createCar(): Car {
        return factory.createVehicle()
    }

    private fun targetCarCount(): Int {
        // With cars disabled the target is 0, so spawnMissingCars creates none.
        if (!StreetLife.isUseCars) {
            return 0
        }
        val hour = this.host.landscapeContext.time.getHoursOfDay()
        // toInt truncates the curve value, e.g. hour 9 maps to point 9 and yields 4.
        return carCountCurve.interpolate(hour).toInt()
    }

    private fun syncSpawner() {
        this.spawner.setActiveCount(cars.size)
    }

    private fun spawnMissingCars() {
        // Fills up only when the scheduler's fixedDelay is -1.
        if (this.spawner.fixedDelay != -1L) return
        // A negative difference, with more cars than the target, skips the loop.
        val missingNumber = targetCarCount() - this.cars.size
        val carList = ArrayList<Car>()
        // All missing cars get locations before any of them starts.
        for (i in 0 until missingNumber) {
            val car = createCar()
            car.randomiseLocation(false)
            carList.add(car)
        }
        for (car in carList) {
            car.start()
        }

        val context = this.host.landscapeContext
        val moment = context.momentModel
        // The extra FordBunnyCar appears only on holiday 4 and only once the context is validated.
        if (context.momentEvent.isHoliday(4) && context.isValidated) {
            placeStreetCar(false)
        }
    }

    private fun refreshCars() {
        if (!StreetLife.isUseCars) {
            return
        }
        val n = targetCarCount()
        // Each refresh resets the interval to 15000 ms and the maximum to the current target, then
        // lets the scheduler apply them.
        this.spawner.setIntervalMs(15 * 1000f)
        this.spawner.setMaxCount(n)
        this.spawner.update()
    }

    private fun placeStreetCar(forward: Boolean) {
        val fordBunnyCar = FordBunnyCar(host)
        fordBunnyCar.initTargetSpeed()
        var path = fordBunnyCar.pickStreet()
        // A quarter of the time the picked path is replaced by a lane of the first car street.
        // With exactly two lanes, lane 1 is chosen half the time; any other lane count always uses
        // lane 0.
        if (Random.nextDouble() < 0.25) {
            val streetIndex = this.host.carStreetIndices[0]
            val street = this.host.streets[streetIndex] as StreetWithLanes
            val laneIndex = if (street.lanes.size == 2 && !(Random.nextDouble() < 0.5)) 1 else 0
            path = street.lanes[laneIndex]
        }
        fordBunnyCar.randomiseLocation(forward, path)
        fordBunnyCar.stateEvent.addListener(carStateListener)
        val script = CarStopBehavior(fordBunnyCar)
        fordBunnyCar.runScript(script)
    }

    fun spawnCar(forward: Boolean) {
        val car = createCar()
        // The created car is placed and scripted but not added to cars here.
        placeCar(forward, car)
    }

    fun placeCar(forward: Boolean, car: Car) {
        car.randomiseLocation(forward)
        val script = CarStopBehavior(car)
        car.runScript(script)
    }

    companion object {
        // Number of cars on the street by hour of day
        private val carCountCurve = FloatInterpolator(arrayOf(
                InterpolatorPoint(0f, 1),
                InterpolatorPoint(7f, 2),
                InterpolatorPoint(9f, 4),
                InterpolatorPoint(11f, 3),
                InterpolatorPoint(19f, 5),
                InterpolatorPoint(21f, 4),
                InterpolatorPoint(22f, 3),
                InterpolatorPoint(23f, 2)
        ))
    }
}
