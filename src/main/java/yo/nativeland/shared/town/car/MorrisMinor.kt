/*
 * Draws a car in one of three body states chosen by state2, which must be set before onInit runs.
 * A state of 1 shows the open colour layer, 2 shows the colorLorry layer, and any other value
 * shows the closed parts of both the colour layer and the back. Its colour comes from the stripe
 * colours and is applied to colorLorry only while that layer exists and is visible.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class MorrisMinor(
    streetLife: StreetLife,
) : Car(
    streetLife = streetLife,
    symbolName = "MorrisMinorSymbol",
) {
    companion object MorrisMinorCompanion {
    }

    @JvmField
    var state2 = 0

    override fun onInit() {
        // Everything is hidden first so that exactly one state's parts are shown afterwards.
        val layerMc = container.getChildByName("colorLayer") as DisplayObjectContainer
        layerMc.getChildByName("open").isVisible = false
        layerMc.getChildByName("closed").isVisible = false
        val backMc = container.getChildByName("back") as DisplayObjectContainer
        backMc.getChildByName("closed").isVisible = false
        container.getChildByName("colorLorry").isVisible = false
        when (state2) {
            1 -> {
                (container.getChildByName("colorLayer") as DisplayObjectContainer).getChildByName("open").isVisible = true
            }
            2 -> {
                container.getChildByName("colorLorry").isVisible = true
            }
            else -> {
                (container.getChildByName("colorLayer") as DisplayObjectContainer).getChildByName("closed").isVisible = true
                (container.getChildByName("back") as DisplayObjectContainer).getChildByName("closed").isVisible = true
            }
        }
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        val cont = this.container.getChildByNameOrNull("colorLorry") ?: return
        if (!cont.isVisible) return
        // colorLayer1Index holds the picked stripe colour itself, which is tinted and combined
        // with the base tint.
        ColorUtil.setTint(this.requestColorTransform(), this.colorLayer1Index)
        ColorUtil.combine(this.requestColorTransform(), baseColorTransform)
        cont.setColorTransform(this.colorTransform)
    }

    init {
        setBaseWidth(155f)
        addHeadLight(71f, -29f)
        this.colorLayer1Index = RandomUtils.randomElement(CarColors.instance.stripeColors)
        fallbackSymbols = arrayOf(HonkSounds.instance.getHonkName(5))
    }
}
