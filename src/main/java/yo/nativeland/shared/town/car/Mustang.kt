/*
 * Draws a car with sport and coupe bodies, showing only the one picked by variant in onInit: 0 is
 * sport, 1 is coupe, and any other value hides both. Both bodies are tinted with a colour drawn
 * from the roof colours on every update, whether visible or not. Because they are lateinit, onInit
 * must run before any colour update. Each body gets the transform assigned and then applied in
 * turn.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class Mustang(
    streetLife: StreetLife,
) : Car(
    streetLife = streetLife,
    symbolName = "MustangSymbol",
) {
    companion object MustangCompanion {
    }

    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject

    @JvmField
    var variant = 1

    override fun onInit() {
        sportDob = container.getChildByName("sport")
        coupeDob = container.getChildByName("coupe")
        sportDob.isVisible = variant == 0
        coupeDob.isVisible = variant == 1
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        ColorUtil.setTint(this.requestColorTransform(), this.colorLayer1Index)
        ColorUtil.combine(this.requestColorTransform(), baseColorTransform)
        sportDob.setColorTransform(this.colorTransform)
        sportDob.applyColorTransform()
        coupeDob.setColorTransform(this.colorTransform)
        coupeDob.applyColorTransform()
    }

    init {
        setBaseWidth(167f)
        addHeadLight(81f, -25f)
        setScale5(13f)
        colorLayer1Index = RandomUtils.randomElement(CarColors.instance.roofColors)
        symbolNames = arrayOf("sport_revv-01", "sport_revv-02")
        fallbackSymbols = arrayOf(HonkSounds.instance.getHonkName(5))
    }
}
