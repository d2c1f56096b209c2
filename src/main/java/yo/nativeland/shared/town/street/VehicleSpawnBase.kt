/*
 * Base for vehicle spawners. Subclasses supply createVehicle(), helped by factories for an
 * Ambulance with its beacon on and a target speed of 0.15 to 0.2, and a Rover that gets a fixed
 * 0.3 target speed in about one case in five. canSpawnVehicle() gates spawning on the weather.
 */
package yo.nativeland.shared.town.street

import kotlin.random.Random
import yo.nativeland.shared.town.car.Ambulance
import yo.nativeland.shared.town.car.Car
import yo.nativeland.shared.town.car.Rover

abstract class VehicleSpawnBase(protected val streetLife: StreetLife) {
    abstract fun createVehicle(): Car

    protected fun createCar(): Ambulance {
        val car = Ambulance(streetLife)
        car.targetSpeedRange.set(0.15f, 0.2f)
        car.setBeaconOn(true)
        return car
    }

    protected fun createTruck(): Car {
        val car = Rover(streetLife)
        if (Random.nextDouble() < 0.2) {
            car.targetSpeedRange.set(0.3f, 0.3f)
        }
        return car
    }

    protected fun canSpawnVehicle(): Boolean {
        val context = streetLife.landscapeContext
        val weather = context.weather
        val temperature = weather.temperature.value
        // Spawning is allowed only at 20 degrees or warmer and while no precipitation is active.
        if (temperature < 20) return false
        return !weather.sky.precipitation.isActive()
    }
}
