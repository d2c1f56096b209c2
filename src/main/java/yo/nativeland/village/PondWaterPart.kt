/*
 * Drives the pond's animated water. At layer setup it builds one wave sheet, sized from a fixed
 * 330 by 40 frame, and adds a narrower clone of that sheet when a reflection is present. Each
 * update then sets the sheets' density and target alpha from the current wind speed. The waves go
 * flat while it is freezing.
 */
package yo.nativeland.village

import kotlin.math.abs
import rs.core.MathUtil
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.parts.water.animated.AnimatedWaterPart
import yo.lib.mp.gl.landscape.parts.water.animated.WaterColor
import yo.lib.mp.gl.landscape.parts.water.animated.WaveSheet

/**
 * Animated water of the pond.
 */
class PondWaterPart : AnimatedWaterPart("pond_water/water_part", null) {

    // Wave density by wind speed
    private val waveInterpolator = Interpolator(arrayOf(
        InterpolatorPoint(0f, 0.002F),
        InterpolatorPoint(10f, 0.004F),
        InterpolatorPoint(15f, 0.001F)
    ))

    init {
        setColorScale(WaterColor.DEEP)
    }

    /**
     * Density is the interpolator's value at the absolute wind speed times 0.03. Wind 10 gives
     * 0.004 × 0.03 = 0.00012, and freezing gives 0.
     */
    private fun computeWaveAmplitude(): Float {
        val windSpeed = context.windSpeed
        if (isFreezing()) return 0F
        return (waveInterpolator.interpolate(abs(windSpeed)) as Float) * 0.03F
    }

    /**
     * Maps wind speed from the 0–20 range onto alpha 0.4–0.7, so wind 10 gives 0.55. Unlike the
     * density, this keeps the wind's sign.
     */
    private fun computeWindAlpha(): Float {
        val windSpeed = context.windSpeed
        return MathUtil.interpolate(windSpeed, 0F, 20F, 0.4F, 0.7F)
    }

    override fun createWaterLayers() {
        val scale = vectorScale
        val frameRect = bounds
        // The frame rect is scaled by vectorScale; at scale 2 it becomes 660 by 80.
        val globalRect = Rect2(
            frameRect.x * scale,
            frameRect.y * scale,
            frameRect.width * scale,
            frameRect.height * scale
        )
        water.setBoundsRect(globalRect)
        // This depth range ends at 1140, the same level that doInit fixes when a
        // reflection is found.
        setBounds(1040f, 1140f)

        // Throws if the stage's wave texture task has no texture yet.
        val texture: MpTexture = checkNotNull(YoStage.instance.sceneController.waveTextureTask.texture)
        val moonSheet = WaveSheet(texture)
        water.snowWaves = moonSheet

        // Pixel sizes follow vectorScale, while period, shift, perspective and distances stay
        // unscaled.
        moonSheet.amplitude = 5.0f * scale
        moonSheet.periodMs = 1800L
        moonSheet.waveShiftDiameter = 120f
        moonSheet.perspective = 120f
        moonSheet.verticalSpan = 210f * scale
        moonSheet.x = 165f * scale
        moonSheet.setSheetWidth(330f * scale)

        moonSheet.topOffset = 300f
        moonSheet.farDistance = 920F

        if (hasReflection) {
            // The reflection sheet copies the main sheet's settings, then narrows to 40 × scale
            // and shrinks its shift to 20.
            val gojiSheet = cloneWaveSheet(moonSheet)
            gojiSheet.setSheetWidth(40f * scale)
            gojiSheet.farDistance = 920F
            gojiSheet.waveShiftDiameter = 20f
            water.moonWaves = gojiSheet
        }
    }

    override fun layoutMoonWaves(msheet: WaveSheet) {
        // Reflection waves are two and a half times as dense as the main waves.
        msheet.density = computeWaveAmplitude() * 2.5f
        msheet.setTargetAlpha(computeWindAlpha())
    }

    override fun updateParameters() {
        // Throws unless createWaterLayers has already set snowWaves.
        val msheet = water.snowWaves ?: error("Required value was null.")
        msheet.density = computeWaveAmplitude()
        msheet.setTargetAlpha(computeWindAlpha())
    }

    override fun doInit() {
        super.doInit()
        // Throws if the part has no display object or that object has no parent.
        val parent = checkNotNull(dob).requireParent()
        val reflection = parent.getChildByNameOrNull("topReflection")
        if (reflection != null) {
            water.addToReflection(reflection)
            setFixedLevel(1140f)
        }
    }

    companion object {
        private val bounds: Rect2 = Rect2(0f, 0f, 330f, 40f)
    }
}
