/*
 * Configures a plain car with a base width, a headlight position, a random stripe colour and honk
 * 5 as its fallback sound.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class Pobeda(
    streetLife: StreetLife,
) : Car(
    streetLife = streetLife,
    symbolName = "PobedaSymbol",
) {
    init {
        setBaseWidth(180f)
        addHeadLight(82f, -28f)
        colorLayer1Index = RandomUtils.randomElement(CarColors.instance.stripeColors)
        fallbackSymbols = arrayOf(HonkSounds.instance.getHonkName(5))
    }
}
