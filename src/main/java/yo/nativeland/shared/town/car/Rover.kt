/*
 * Configures a car whose colour is one of two palette entries, picked at random.
 */
package yo.nativeland.shared.town.car

import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife
import kotlin.random.Random

class Rover(
    streetLife: StreetLife,
) : Car(
    streetLife = streetLife,
    symbolName = "RoverSymbol",
) {
    companion object RoverCompanion {
        private val palette =
            intArrayOf(
                0x222222,
                0x215421,
            )
    }

    init {
        setBaseWidth(166f)
        setScale5(14.8f)
        addHeadLight(77f, -33f)
        // nextDouble is below 1, so twice its value truncates to 0 or 1; 0.7 gives 1.4, picking
        // 0x215421.
        colorLayer1Index = palette[(palette.size * Random.nextDouble()).toInt()]
        fallbackSymbols = arrayOf(HonkSounds.instance.getHonkName(3))
    }
}
