package yo.lib.mp.gl.landscape.sky.space

import rs.core.event.DeltaEvent
import rs.lib.mp.color.Color2
import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.sky.ClassicSky
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

class MoonBox(sky: ClassicSky) : SkyChild(sky) {
    private var brightnessAlpha: Float = 0.toFloat()
    /**
     * Created on first access, because the sky atlas is needed to build the sprite.
     */
    private val moonSpriteHolder = lazy {
        val g = (this.sky as ClassicSky).getAtlasTexture()
        MoonSprite(g)
    }
    private val tmpColor = Color2()
    // cache
    val moonSprite: MoonSprite
        get() = moonSpriteHolder.value

    init {
        name = "moonBox"
    }

    /**
     * Returns 1 when the sky at the moon's height has brightness below 0.05, and 0 at 0.6 or more.
     * Between those it falls linearly, so 0.325 gives 0.5.
     */
    private fun computeNightFactor(): Float {
        val moonElevation = skyModel.getMoonElevation().toDouble()
        val y = skyModel.getSunYForElevation(moonElevation)
        val colorFactor = ColorMath.brightness(skyModel.getColorForHeight(y))
        if (colorFactor < 0.05f) {
            return 1.0f
        }
        return if (colorFactor >= 0.6f) {
            0f
        }
        else 1 - (colorFactor - 0.05f) / 0.55f

    }

    private fun updateMoon() {
        val dayFull = skyModel.isFullDay()
        val dayNotFull = !dayFull
        // In full day the moon is hidden without computing the night factor.
        if (dayFull) {
            moonSprite.isVisible = dayNotFull
            return
        }
        brightnessAlpha = computeNightFactor()
        val visible = brightnessAlpha > 0

        moonSprite.isVisible = visible
        if (!visible) return

        val moonPosition = Point2()
        skyModel.getMoonPosition(moonPosition)
        moonSprite.x = moonPosition.data[0]
        moonSprite.y = moonPosition.data[1]
        // A glow of 64 gives scale 1. The scale is rewritten only when it moves by more than
        // 0.005.
        val scale = skyModel.getGlow() / 64f
        if (Math.abs(moonSprite.scaleX - scale) > 0.005) {
            moonSprite.scaleX = scale
            moonSprite.scaleY = scale
        }

        moonSprite.setTint(skyModel.getSunColor())
        moonSprite.updatePhase(landscapeContext.weatherMoment.moonInfo.phase.toFloat())

        val locationInfo = landscapeContext.locationState.getCurrentInfo() ?: error("Required value was null.")
        val northernHemisphere = checkNotNull(locationInfo.coordinates).latitude >= 0
        // In degrees. It is converted to radians for the shadow rotation below.
        val projectedAxialTilt = (-landscapeContext.weatherMoment.moonInfo.angle - 90).toFloat()

        // The moon is turned upside down in the southern hemisphere
        val rotation = if (northernHemisphere) 0.0f else Math.PI.toFloat()
        moonSprite.rotation = rotation
        moonSprite.setShadowRotation((projectedAxialTilt * Math.PI / 180f).toFloat())
        val c = skyModel.mistCover.getAlphaColor(moonSprite.y, tmpColor)
        val colorTransform = ColorUtil.createColorTransform()
        // The body is tinted toward the mist color by the mist's alpha at the moon's y (none when
        // it has no alpha); the night factor is the body's alpha.
        ColorUtil.applyTint(colorTransform, c.color, c.alpha, brightnessAlpha)
        moonSprite.body.setColorTransform(colorTransform)
    }

    override fun onModelChanged(event: DeltaEvent) {
        val delta = event.delta as SkyModelState
        // Only full or context deltas trigger a relayout.
        if (!delta.all && delta.contextDelta == null) return
        invalidate()
    }

    override fun onActiveChanged(isActive: Boolean) {
        if (!isActive) return
        addChild(moonSprite)
        invalidate()
    }

    override fun applyLayout() {
        updateMoon()
    }

    companion object
}
