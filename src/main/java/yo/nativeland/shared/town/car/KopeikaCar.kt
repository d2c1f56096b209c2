/*
 * Sets up a small car with a fixed width, scale and headlight position, a random body color from
 * the shared CarColors palette, and the common honk sounds as its fallback symbols.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class KopeikaCar(streetLife: StreetLife) : Car(streetLife, "KopeikaSymbol") {
    init {
        setBaseWidth(155f)
        setScale5(12.0f)
        addHeadLight(78f, -30f)
        colorLayer1Index = RandomUtils.randomElement(CarColors.bodyColors)
        fallbackSymbols = HonkSounds.instance.honkNames
    }
}
