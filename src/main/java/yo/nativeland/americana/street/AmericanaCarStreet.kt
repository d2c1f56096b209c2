/*
 * Supplies the cars for the Americana street: each createVehicle call either returns a special
 * MorrisMinor or draws one prepared car from a freshly built weighted table. The chosen car then
 * gets initTargetSpeed before being returned.
 */
package yo.nativeland.americana.street

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import yo.nativeland.shared.town.car.Bus
import yo.nativeland.shared.town.car.Car
import yo.nativeland.shared.town.car.FordCrownCar
import yo.nativeland.shared.town.car.HippobusCar
import yo.nativeland.shared.town.car.Lorry
import yo.nativeland.shared.town.car.MorrisMinor
import yo.nativeland.shared.town.car.Mustang
import yo.nativeland.shared.town.car.Pobeda
import yo.nativeland.shared.town.car.PoliceCar
import yo.nativeland.shared.town.car.SchoolBus
import yo.nativeland.shared.town.car.TaxiCar
import yo.nativeland.shared.town.car.WvBugCar
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.VehicleSpawnBase

class AmericanaCarStreet(streetLife: StreetLife) : VehicleSpawnBase(streetLife) {
    /**
     * The table is rebuilt on every pick, so every listed car is constructed each time and its
     * apply block re-rolls its random settings, although only one car is returned.
     */
    private fun createCarPicker(): WeightedRandom {
        return WeightedRandom(
            0.2f to Pobeda(streetLife),
            0.2f to Mustang(streetLife).apply {
                // The variant is drawn from 1 and 0, so either value comes up.
                variant = RandomUtils.randomElement(intArrayOf(1, 0))
                targetSpeedRange.set(0.1f, 0.3f)
            },
            0.1f to FordCrownCar(streetLife),
            0.1f to MorrisMinor(streetLife),
            0.1f to MorrisMinor(streetLife).apply {
                state2 = 2
            },
            0.1f to TaxiCar(streetLife).apply {
                lightsOn = false
            },
            0.05f to WvBugCar(streetLife),
            0.05f to PoliceCar(streetLife),
            0.2f to TaxiCar(streetLife).apply {
                        lightsOn = true
            },
            0.05f to Lorry(streetLife).apply {
                probabilities[Lorry.hotDogKey] = 0.6f
            },
            0.05f to Bus(streetLife),
            0.01f to HippobusCar(streetLife).apply {
                // Roughly half of the hippobuses drawn come out flowered.
                if (Random.nextDouble() < 0.5) {
                    flowered = true
                }
            },
            0.1f to SchoolBus(streetLife),
            0.03f to FordCrownCar(streetLife).apply {
                // onInit dresses a police car (logo, white body, beacon).
                police = true
                targetSpeedRange.set(0.15f, 0.2f)
            },
            0.01f to createCar(),
            0.1f to createTruck(),
        )
    }


    private fun pickCar(): Car {
        if (canSpawnVehicle()) {
            // When spawning is allowed, 10% of picks skip the table and return a MorrisMinor with
            // state2 = 1, a value the table's own MorrisMinor entries never set.
            if (Random.nextDouble() < 0.1) {
                return MorrisMinor(streetLife).apply { state2 = 1 }
            }
        }
        // next returns a wider type, so the cast to Car is needed.
        return createCarPicker().next() as Car
    }

    override fun createVehicle(): Car {
        val car = pickCar()
        car.initTargetSpeed()
        return car
    }
}
