/*
 * Chooses which vehicle appears on a street by making a weighted random pick among ten
 * preconfigured vehicle entries, then initialising the chosen car's speed. Each createVehicle call
 * builds a fresh WeightedRandom, which constructs every candidate vehicle before next returns one
 * of them.
 */
package yo.nativeland.town.street

import kotlin.random.Random
import rs.core.severe
import rs.core.random.WeightedRandom
import yo.nativeland.shared.town.car.Bus
import yo.nativeland.shared.town.car.Car
import yo.nativeland.shared.town.car.HippobusCar
import yo.nativeland.shared.town.car.KopeikaCar
import yo.nativeland.shared.town.car.Lorry
import yo.nativeland.shared.town.car.PoliceCar
import yo.nativeland.shared.town.car.TaxiCar
import yo.nativeland.shared.town.car.WvBugCar
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.VehicleSpawnBase

class TownCarFactory(streetLife: StreetLife) : VehicleSpawnBase(streetLife) {
    /**
     * The weights total 0.9. PoliceCar appears twice: plain at 0.2, and in police mode with its
     * beacon on at 0.01. When built, a bus is simplified and a hippobus is flowered, each on a
     * separate 50% draw.
     */
    private fun createWeightedChildren(): WeightedRandom {
        return WeightedRandom(
            Pair(0.2f, WvBugCar(streetLife)),
            Pair(0.2f, PoliceCar(streetLife)),
            Pair(0.1f, KopeikaCar(streetLife)),
            Pair(
                0.1f, TaxiCar(streetLife).apply {
                    lightsOn = true
                }
            ),
            Pair(0.2f, Lorry(streetLife)),
            Pair(0.05f, Bus(streetLife).apply {
                if (Random.nextDouble() < 0.5) {
                    setSimplified(true)
                }
            }),
            Pair(0.01f, HippobusCar(streetLife).apply {
                if (Random.nextDouble() < 0.5) {
                    flowered = true
                }
            }),
            Pair(0.01f, PoliceCar(streetLife).apply {
                setPoliceMode(true)
                setBeaconOn(true)
                targetSpeedRange.set(0.15f, 0.2f)
            }),
            Pair(0.01f, createCar()),
            Pair(0.02f, createTruck())
        )
    }

    override fun createVehicle(): Car {
        // The pick is cast to Car, so every entry must be a Car. A car with no children is logged
        // as severe but is still given its target speed and returned.
        val car = createWeightedChildren().next() as Car
        if (car.children.isEmpty()) {
            severe("car no children")
        }
        car.initTargetSpeed()
        return car
    }
}
