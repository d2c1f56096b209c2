/*
 * A passenger train that picks its wagon color once by weighted chance and flips a coin for
 * passenger visibility at construction. It derives speedFactor from the hour of day with random
 * swings. updateSpeedFactor must run before carriages read colorIndex or speedFactor.
 */
package yo.nativeland.shared.town.train

import kotlin.math.min
import kotlin.random.Random
import rs.core.log
import rs.core.random.WeightedRandom
import yo.lib.mp.gl.landscape.core.LandscapeView

class PassengerTrain(landscapeView: LandscapeView) : Train(landscapeView, "passenger") {
    /**
     * The weights 0.1, 0.3 and 0.6 set the odds of the three values, and the chosen value is
     * stored in colorIndex.
     */
    private val colorChooser = WeightedRandom(
        Pair(0.1f, 0x7c3131),
        Pair(0.3f, 0x385675),
        Pair(0.6f, 0x517840)
    )

    /**
     * -1 means not yet chosen; updateSpeedFactor fills it on the first call and keeps it on later
     * calls.
     */
    var colorIndex = -1
    val passengerVisible = Random.nextFloat() < 0.5
    var speedFactor: Float = 0f

    init {
        log("testColorIndex=${instanceCount % TrainWagonPalette.wagonColors.size}")
        instanceCount++
    }

    fun updateSpeedFactor() {
        if (colorIndex == -1) {
            colorIndex = colorChooser.next() as Int
        }
        val time = context.time
        val speedFactor = PassengerFactory.hourlyCurve.interpolate(time.getHoursOfDay())
        this.speedFactor = speedFactor
        // A low share may be doubled (20%) or forced to 1 (10%), and a high share may be halved or
        // forced to 0.1. For example, hour 10 gives 2/6, and doubling that gives 2/3.
        if (this.speedFactor < 0.5) {
            if (Random.nextFloat() < 0.2) {
                this.speedFactor *= 2f
            }
            if (Random.nextFloat() < 0.1) {
                this.speedFactor = 1f
            }
        } else {
            if (Random.nextFloat() < 0.2) {
                this.speedFactor /= 2f
            }
            if (Random.nextFloat() < 0.1) {
                this.speedFactor = 0.1f
            }
        }
        // This clamp keeps a doubled share from exceeding 1.
        this.speedFactor = min(1f, this.speedFactor)
    }


    companion object {
        /**
         * The count is shared across all instances and only feeds the log line.
         */
        private var instanceCount = 0
    }
}
