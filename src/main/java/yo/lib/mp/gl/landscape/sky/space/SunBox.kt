package yo.lib.mp.gl.landscape.sky.space

import kotlin.math.abs
import rs.core.event.DeltaEvent
import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.sky.ClassicSky
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.model.SkyHazeInterpolator
import yo.lib.mp.gl.landscape.sky.model.SkyModel
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

class SunBox(sky: SkyBase) : SkyChild(sky) {
    /**
     * Runs on first access to sunSprite, which is also when the box gets its name.
     */
    private val sunSpriteHolder = lazy {
        name = "SunBox"
        val g = (sky as ClassicSky).getAtlasTexture()
        SunSprite(g)
    }
    private val tmpColor = Color2()

    private val sunModel = SkyHazeInterpolator()
    // cache
    val sunSprite: SunSprite
        get() = sunSpriteHolder.value

    private fun updateTransform() {
        // The sprite is shown only while the sun is above -6 degrees (twilight or day). The crown
        // and colours are updated only when it is visible.
        val visible = skyModel.isFullDay()
        sunSprite.isVisible = visible
        if (!visible)
            return

        val sunPosition = skyModel.getSunPosition(Point2())
        sunSprite.x = sunPosition.data[0]
        sunSprite.y = sunPosition.data[1]
        // A sunHeight of 66 gives scale 1. The scale is rewritten only on changes above 0.01.
        val scale = skyModel.getSunHeight() / 66
        if (abs(sunSprite.scaleX - scale) > 0.01) {
            sunSprite.scaleX = scale
            sunSprite.scaleY = scale
        }

        updateCrownScale()
        updateColors()
    }

    private fun updateCrownScale() {
        // The crown scale is the haze curve at the sun's altitude times 1.2, and y follows x so the
        // crown stays round.
        sunSprite.crown.scaleX = sunModel.evaluate(skyModel.getSunAltitude()) as Float * 0.6f * 2
        sunSprite.crown.scaleY = sunSprite.crown.scaleX
    }

    private fun updateColors() {
        var color = skyModel.getSunColor()
        val sunPosition = skyModel.getSunPosition(Point2())
        val mistCover = skyModel.mistCover
        val mistColor = mistCover.getAlphaColor(sunPosition.data[1], tmpColor)
        // The mist is laid over the sun color only when the mist at the sun's y has alpha, and
        // that alpha is first passed through the falloff curve.
        if (mistColor.alpha != 0.0f) {
            color = ColorUtil.overlay(color, ColorMath.withAlpha(mistColor.color, SkyModel.computeFalloff(mistColor.alpha)))
        }
        val colorTransform = ColorUtil.createColorTransform()
        ColorUtil.setTint(colorTransform, color)

        sunSprite.disc.setColorTransform(colorTransform)
        sunSprite.crown.setColorTransform(colorTransform)
        // With whiteAlpha from 0 to 1, the disc alpha goes from 0.1 to 0.9, while the crown fades
        // fully.
        sunSprite.disc.alpha = 0.1f + 0.8f * skyModel.whiteAlpha
        sunSprite.crown.alpha = skyModel.whiteAlpha
    }

    override fun onModelChanged(event: DeltaEvent) {
        val delta = event.delta as SkyModelState
        // Size deltas also relayout, because position and scale depend on sunHeight.
        if (!delta.all && null == delta.contextDelta && !delta.size) return
        invalidate()
    }

    override fun onActiveChanged(isActive: Boolean) {
        if (!isActive) return
        // The parent check keeps repeated activations from adding the sprite again.
        if (sunSprite.parent == null) addChild(sunSprite)
        invalidate()
    }

    override fun applyLayout() {
        updateTransform()
    }
}
