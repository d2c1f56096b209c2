/*
 * Configures a car variant whose look depends on lightsOn: a lit taxi gets a fixed color and its
 * own symbol list, an unlit one a random accent color. Each redraw shows or hides the roof light
 * and checker pieces to match.
 */
package yo.nativeland.shared.town.car

import rs.core.random.randomElement
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class TaxiCar(streetLife: StreetLife) : Car(streetLife, "TaxiSymbol") {
    @JvmField
    var lightsOn = false
    /**
     * lightsOn is read here, so it must be set before onInit runs. An unlit car keeps any color
     * already chosen and only draws one while the index is still -1.
     */
    override fun onInit() {
        if (lightsOn) {
            colorLayer1Index = 0xFFC000
            symbolNames = arrayOf(
                    HonkSounds.instance.getHonkName(5),
                    "taxi_driver-01",
                    "taxi_driver-02",
                    "taxi_driver-03",
            )
        } else {
            if (colorLayer1Index == -1) {
                colorLayer1Index = randomElement(CarColors.instance.accentColors)
            }
        }
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        // The lamp takes the light tint and the checkers take the body tint; both stay hidden when
        // lightsOn is false.
        val taxiLight = container.getChildByName("taxi_light")
        taxiLight.isVisible = lightsOn
        if (taxiLight.isVisible) {
            taxiLight.setColorTransform(lightColorTransform)
        }
        val checkers = container.getChildByName("checkers")
        checkers.isVisible = lightsOn
        if (checkers.isVisible) {
            checkers.setColorTransform(baseColorTransform)
        }

    }

    init {
        setBaseWidth(174f)
        setScale5(12.85f)
        addHeadLight(85f, -34f)
        fallbackSymbols = arrayOf(HonkSounds.instance.getHonkName(5))
    }
}
