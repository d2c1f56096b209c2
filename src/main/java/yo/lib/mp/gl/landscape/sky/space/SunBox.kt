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
        val skyModel = model
        // The sprite is shown only while the model reports twilight. The crown and colours are
        // updated only when it is visible.
        val visible = skyModel.isTwilight
        sunSprite.isVisible = visible
        if (!visible)
            return

        val sunPosition = skyModel.getSunPosition(Point2())
        sunSprite.x = sunPosition.coords()[0]
        sunSprite.y = sunPosition.coords()[1]
        // A sunHeight of 66 gives scale 1. The scale is rewritten only on changes above 0.01.
        val scale = skyModel.sunHeight / 66
        if (abs(sunSprite.scaleX - scale) > 0.01) {
            sunSprite.scaleX = scale
            sunSprite.scaleY = scale
        }

        updateCrownScale()
        updateColors()
    }

    private fun updateCrownScale() {
        val colorState = landscapeContext.momentModel.weather.current
        val clouds = colorState.clouds.value
        // The crown scale is the cloud curve times 1.2, and y follows x so the crown stays round.
        sunSprite.crown.scaleX = sunModel.evaluate(clouds.toFloat()) as Float * 0.6f * 2
        sunSprite.crown.scaleY = sunSprite.crown.scaleX
    }

    private fun updateColors() {
        val skyModel = model
        val colorState = landscapeContext.momentModel.weather.current
        val clouds = colorState.clouds.value
        val cloudIndex = skyModel.skyColorIndex
        val sunPosition = skyModel.getSunPosition(Point2())
        val mistCover = skyModel.mistCover
        val mistColor = mistCover.colorAt(sunPosition.coords()[1], tmpColor)
        var twoColor = 0
        // The mist tint is applied only when the mist at the sun's y has alpha, and that alpha is
        // first passed through adjustMistAlpha.
        if (mistColor.alpha != 0.0f) {
            twoColor = ColorMath.withAlpha(mistColor.color, SkyModel.adjustMistAlpha(mistColor.alpha))
        }
        val colorTransform = stage?.requestColorTransform() ?: error("Required value was null.")
        ColorUtil.applyTint(colorTransform, cloudIndex, twoColor)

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
