/*
 * Renders the overcast cloud sheet over the sky plus a fog-colored quad below it, driven by the
 * sky model's coverage and light. Model and activation changes call updateCoverage, which stores
 * the coverage, hides the sheet when it is exactly 0 and otherwise invalidates. applyLayout then
 * sizes the quad, tints the sheet's top and bottom colors by the sun color, sets alphas from
 * coverage and rebuilds the cover gradient only when the fog inputs change. The sheet animates
 * only while the layer is validated.
 */
package yo.lib.mp.gl.landscape.sky.clouds

import rs.core.event.DeltaEvent
import rs.core.service.CrashReporter
import rs.lib.mp.color.ColorMath
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslUtil
import rs.lib.mp.color.gradient.GradientStop
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.LandscapeSpriteFactory
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.model.SkyModelState
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.random.Random

class OvercastLayer(sky: SkyBase, overcastTexture: MpTexture) : SkyChild(sky) {
    /**
     * Together with lastColor, holds the fog inputs of the last gradient rebuild so applyLayout
     * can skip unchanged ones.
     */
    private var lastGradientHeight = 0f
    private var lastColor = 0
    private var topColor = 0
    private var bottomColor = 0
    private var coverage = 1f
    private val overcastSprite: CloudSheetBase = LandscapeSpriteFactory.createCloudSprite(overcastTexture)
    private val graphics: Quad = Quad()
    private val tmpColor = HslColor()

    init {
        overcastSprite.setColor2(topColor)
        overcastSprite.setCoverColor(bottomColor)
        // The gradient object is kept for the sheet's lifetime; layout replaces its stops in
        // place.
        overcastSprite.setCoverGradient(overcastSprite.createCoverGradient())
        overcastSprite.isVisible = false
        overcastSprite.isPlay = false
        addChild(overcastSprite)
    }

    /**
     * Layer 0 drifts by 1.5 times speed and angle; layer 1 moves the opposite way at 6x
     * horizontally and 2x vertically of that, or 3x and 3.5x under mostlyCloudy. Speed 2 gives
     * layer 0 x = 3 and layer 1 x = -18, or -9.
     */
    private fun setSpriteOffsets(speed: Float, angle: Float) {
        val x1 = speed * 1.5f
        val y1 = angle * 1.5f
        overcastSprite.setLayerOffset(0, x1, y1)
        var x2 = x1 * 6
        var y2 = y1 * 2
        if ("mostlyCloudy" == skyModel.moment.weather.sky.clouds.value) {
            x2 = x1 * 3
            y2 = 3.5f * y1
        }
        overcastSprite.setLayerOffset(1, -x2, -y2)
    }

    private fun updateCoverage() {
        val sky = skyModel.moment.weather.sky
        coverage = sky.getCoverage()
        // Only an exact 0 hides the sheet and removes the quad; any other value goes through
        // layout.
        val omitted = sky.getCoverage() == 0f
        overcastSprite.isVisible = isVisible && !omitted
        if (omitted) {
            DisplayUtils.addOrRemoveChild(this, graphics, false)
        } else {
            invalidate()
        }
    }

    override fun onModelChanged(event: DeltaEvent) {
        // Inactive layers ignore model events; onActiveChanged catches up when the layer becomes
        // active.
        if (!isActive()) return
        val skyState = event.delta as SkyModelState
        val delta = skyState.contextDelta
        if (skyState.all || delta != null && (delta.allChanged || delta.weatherChanged || delta.lightChanged)) {
            updateCoverage()
            return
        }
    }

    override fun onValidatedChanged(value: Boolean) {
        overcastSprite.isPlay = value
    }

    override fun onActiveChanged(value: Boolean) {
        if (!value) return
        updateCoverage()
    }

    override fun applyLayout() {
        // Fill the area below the sky with the fog color
        var showGrapics = overcastSprite.isVisible && !skyModel.sunRadius.isNaN()
        DisplayUtils.addOrRemoveChild(this, graphics, showGrapics)
        if (showGrapics) {
            // The excess of sunRadius over the sky height in screen units, truncated: sunRadius
            // 120, height 100 and scale 2 give 40.
            val extraHeight = ((skyModel.sunRadius - skyModel.height) * skyModel.scale).toInt().toFloat()
            if (extraHeight < 0) {
                CrashReporter.logException(IllegalStateException("extraHeight < 0"))
            } else {
                graphics.color = landscapeContext.fog.fogColor
                graphics.x = 0f
                // The quad starts at the layer's bottom edge and extends downward.
                graphics.y = round(height)
                graphics.width = width
                graphics.height = extraHeight
            }
        }
        if (!overcastSprite.isVisible) return
        topColor = skyModel.getDayColor()
        bottomColor = skyModel.getNightColor()
        overcastSprite.setViewSize((width + 1).toInt(), (height + 1).toInt())
        // A NaN wind counts as calm; the vertical offset takes a random share of up to half the
        // wind on each layout.
        var wind: Float = landscapeContext.windSpeed
        if (wind.isNaN()) {
            wind = 0f
        }
        setSpriteOffsets(wind, 0.5f * wind * Random.nextFloat())
        var sunColor = skyModel.getSunColor()
        // The sun color's lightness is clamped between nightLevel and sunLevel (0.8 to 1 by
        // brightness); with nightLevel 0 and sunLevel 1 neither bound can change it, so the HSL
        // round trip is skipped.
        var sunLevel = landscapeContext.sky.brightness * 0.2f + 0.8f
        var nightLevel = skyModel.nightLevel
        if (nightLevel != 0f || sunLevel != 1f) {
            HslUtil.rgbToHsl(sunColor, tmpColor)
            if (tmpColor.getLightness() < nightLevel) {
                tmpColor.setLightness(nightLevel)
            }
            if (tmpColor.getLightness() > sunLevel) {
                tmpColor.setLightness(sunLevel)
            }
            sunColor = HslUtil.hslToRgb(tmpColor)
        }
        val top = ColorMath.multiply(topColor, sunColor)
        val bottom = ColorMath.multiply(bottomColor, sunColor)
        // This local is clamped to 0..1 for the alphas, and the top color reaches at most 0.9
        // opacity.
        val coverage = min(1f, max(0f, coverage))
        overcastSprite.setColorAlpha(top, 0.90f * coverage)
        overcastSprite.setCoverColorAlpha(bottom, coverage * 1f)
        val layers = overcastSprite.getCoverGradient()
        val helper = landscapeContext.fog
        val camera = helper.fogColor
        // A 0.01 tolerance keeps small fog drifts from rebuilding the gradient on every layout.
        val heightFitsToViewport = helper.getFogAmount(500f)
        if (abs(lastGradientHeight - heightFitsToViewport) > 0.01f || lastColor != camera) {
            lastGradientHeight = heightFitsToViewport
            lastColor = camera
            // Stops are immutable, so both are replaced: ratios on the 0..255 scale, alphas 0..1.
            layers[0] = GradientStop(camera, 255f * heightFitsToViewport, 204f / 255f)
            layers[1] = GradientStop(camera, 255f, 1f)
            overcastSprite.invalidateColors()
        }
    }
}
