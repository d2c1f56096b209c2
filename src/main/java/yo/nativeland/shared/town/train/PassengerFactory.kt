/*
 * Creates the seated figures that ride trains: an engineer who cannot be dragged and passengers
 * who can. Each figure has its properties set, then initialize runs, then the Sit armature is
 * selected with drinkUp excluded, so callers receive a ready figure. hourlyCurve maps an hour of
 * the day to a share between 1/12 and 1, and PassengerTrain reads it to set speedFactor.
 */
package yo.nativeland.shared.town.train

import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.interpolator.FloatInterpolator
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.Gentleman
import yo.nativeland.shared.town.man.ManGenerator
import yo.nativeland.shared.town.street.TimeOfDayFactor

class PassengerFactory(
    private val manFactory: ManGenerator,
    private val menDensityController: TimeOfDayFactor
) {
    fun createEngineer(): BaseMan {
        val man = manFactory.createMan("gentleman")
        man.name = "engineer"
        (man as Gentleman).state = Gentleman.STATE_DEFAULT
        man.animated = true
        man.dragEnabled = false
        man.direction = 1
        // The armature is chosen only after initialize, in the same order as for passengers.
        man.initialize()

        man.bodyAccess.selectArmature("Sit")
        man.bodyAccess.requireActiveArmature().animation.exclude("drinkUp")
        return man
    }

    fun createPassenger(): BaseMan {
        val man = manFactory.create(6)
        man.name = "passenger"
        man.animated = true
        man.dragEnabled = true
        man.direction = 1
        man.initialize()

        man.bodyAccess.selectArmature("Sit")
        man.bodyAccess.requireActiveArmature().animation.exclude("drinkUp")
        return man
    }

    companion object {
        // Passenger occupancy by hour of the day.
        val hourlyCurve = FloatInterpolator(
            arrayOf(
                InterpolatorPoint(0f, 1 / 6f),
                InterpolatorPoint(1f, 1 / 12f),
                InterpolatorPoint(5f, 1 / 12f),
                InterpolatorPoint(7f, 4 / 6f),
                InterpolatorPoint(8f, 6 / 6f),
                InterpolatorPoint(9f, 4 / 6f),
                InterpolatorPoint(10f, 2 / 6f),
                InterpolatorPoint(17f, 3 / 6f),
                InterpolatorPoint(18f, 6 / 6f),
                InterpolatorPoint(18.5f, 6 / 6f),
                InterpolatorPoint(19f, 4.5f / 6f),
                InterpolatorPoint(22f, 2.5f / 6f),
                InterpolatorPoint(23f, 1 / 6f)
            )
        )
    }
}
