/*
 * Sets up a car variant with fixed size, scale and headlight position, a random body color from
 * the extended set, and all honk names as fallback symbols.
 */
package yo.nativeland.shared.town.car

import rs.core.random.randomElement
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class WvBugCar(streetLife: StreetLife) : Car(streetLife, "WvBugSymbol") {
    init {
        setBaseWidth(147f)
        setScale5(11.75f)
        addHeadLight(67f, -26f)
        colorLayer1Index = randomElement(CarColors.instance.extendedBodyColors)
        fallbackSymbols = HonkSounds.instance.honkNames
    }
}
