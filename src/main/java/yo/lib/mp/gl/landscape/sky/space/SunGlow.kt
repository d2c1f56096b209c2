/*
 * Draws a glow over the sun: one centred bitmap that is recomputed on every sky model change while
 * the container is on stage. updateGlow hides the glow unless it is full day, sun glow is enabled,
 * the sun's visibility times the model opacity is positive and the cloud coverage is not 1.
 * Otherwise the sun altitude drives both an opacity curve and a size curve, and the alpha is cut
 * down by the size factor, the fog's haze alpha, the cloud coverage and whiteAlpha. The colour is
 * the sun colour with its saturation lowered by the cloud coverage.
 */
package yo.lib.mp.gl.landscape.sky.space

import rs.core.MathUtil
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.sky.model.SkyCloudInterpolator
import yo.lib.mp.gl.landscape.sky.model.SkySunInterpolator

class SunGlow(private val landscapeView: LandscapeView) : DisplayObjectContainer() {
    /**
     * Starts hidden until updateGlow decides otherwise.
     */
    private var glowSprite: TextureBitmap
    private val glowColor = HslColor()
    private val sunState = SkySunInterpolator()
    private val scaleCurve = SkyCloudInterpolator()

    /**
     * Every change event causes a full recompute; the delta is not looked at.
     */
    private val eventListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateGlow()
        }
    }

    init {
        val v: TextureBitmap = TextureBitmap(landscapeView.skyPart.getClassicSky().getAtlasTexture().getTexture("glow"))
        v.pivotX = v.width / 2
        v.pivotY = v.height / 2
        v.isVisible = false
        addChild(v)
        glowSprite = v
    }

    /**
     * Starts true; the setter below skips writes that match it.
     */
    private var visibleFlag: Boolean = true

    override var isVisible: Boolean
        get() {
            return super.isVisible
        }
        set(value) {
            if (visibleFlag == value) return
            visibleFlag = value
            super.isVisible = value
        }

    /**
     * An opacity above 0.7 gives 1; below that the opacity is divided by 0.7 with a floor of 0.4,
     * except that 0 stays 0, e.g. 0.35 gives 0.5 and 0.14 gives 0.2, raised to 0.4.
     */
    private fun computeSizeFactor(opacity: Float): Float {
        var sizeFactor = if (opacity > 0.7) 1f else opacity / 0.7f
        if (sizeFactor == 0f) return sizeFactor
        if (sizeFactor < 0.4) sizeFactor = 0.4f
        return sizeFactor
    }

    private fun updateGlow() {
        // Throws when the glow is not on a stage; doStageAdded calls this only after the glow is
        // staged.
        val stage = stage ?: error("Required value was null.")
        val context = landscapeView.landscapeContext
        val skyModel = landscapeView.skyModel
        // The glow needs the sun above -6 degrees (twilight or day) and the view's sun-glow
        // setting.
        var blueSkyIndex = skyModel.isFullDay()
        if (blueSkyIndex) {
            blueSkyIndex = landscapeView.isSunGlowEnabled
        }
        if (!blueSkyIndex) {
            glowSprite.isVisible = false
            return
        }

        // The sun position is taken to global space for the visibility test, then back to local
        // space below for placement.
        val light = Point2()
        skyModel.getSunPositionScaled(light)
        landscapeView.container.localToGlobal(light, light)
        val glowRadius: Float = skyModel.getSunHeight() * skyModel.scale / 2
        val lightX = light.data[0]
        val lightY = light.data[1]
        val glowRadiusGlobal = distanceLocalToGlobal(glowRadius)

        val cloudiness = context.weather.sky.getCoverage()
        var depthFactor = landscapeView.computeSunVisibility(lightX, lightY, glowRadiusGlobal) * skyModel.opacity
        var visible = depthFactor > 0
        landscapeView.container.globalToLocal(light, light)

        visible = visible && cloudiness != 1f
        glowSprite.isVisible = visible
        if (!visible) {
            return
        }

        val sunAltitude = skyModel.getSunAltitude()
        val sunSizeFactor = computeSizeFactor(depthFactor)
        val haze = context.fog.getFogArgb(4500f)
        // The top byte of the ARGB value is the haze alpha.
        val hazeAlpha = (haze shr 24 and 0xff).toFloat()
        var hazeFactor = 1f
        if (hazeAlpha > 0) {
            // Maps a haze alpha between 180 and 255 onto 1 down to 0; with no haze the factor
            // stays 1.
            hazeFactor = MathUtil.interpolate(hazeAlpha, 180f, 255f, 1f, 0f)
        }
        val sunOpacity = sunState.evaluate(sunAltitude) as Float
        val glowAlpha = sunOpacity * 0.8f * sunSizeFactor * hazeFactor
        // Coverage 0.25 gives 0.5, and coverage of 0.5 or more gives 0, so the glow may be visible
        // but fully transparent.
        val glowMistFactor = 1 - 1f.coerceAtMost(cloudiness * 2)
        // A whiteAlpha of 0 still leaves a tenth of the glow alpha.
        val alpha = (glowAlpha * glowMistFactor * (0.1f + 0.9f * skyModel.whiteAlpha))

        val glowSize = scaleCurve.evaluate(sunAltitude) as Float
        val scale = glowSize * skyModel.scale
        // Both axes get 15 × the altitude curve × the model scale.
        glowSprite.scaleX = 15f * scale
        glowSprite.scaleY = glowSize * skyModel.scale * 15f
        glowSprite.x = light.data[0]
        glowSprite.y = light.data[1]

        HslUtil.rgbToHsl(skyModel.getSunColor(), glowColor)
        // Coverage 0.25 halves the saturation and coverage 0.5 takes it to zero.
        glowColor.saturation = glowColor.saturation * (1 - cloudiness * 2)
        val colorIndex = HslUtil.hslToRgb(glowColor)

        // The transform comes from the stage, which is why the stage must be present.
        val colorTransform = stage.requestColorTransform()
        // The white glow texture takes the glow colour whole; the haze has dimmed it through alpha.
        ColorUtil.applyTint(colorTransform, colorIndex, 1f, alpha)
        glowSprite.setColorTransform(colorTransform)
    }

    override fun doStageAdded() {
        landscapeView.skyModel.changed.addListener(eventListener)

        // Draws once right away rather than waiting for the first model change.
        updateGlow()

    }

    override fun doStageRemoved() {
        // Removing the listener stops updates while the glow is off stage.
        landscapeView.skyModel.changed.removeListener(eventListener)
    }
}
