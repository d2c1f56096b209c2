/*
 * Sets up an animated water surface whose wave sheets follow the wind. `createWaterLayers` places
 * the water in scaled bounds and builds one wave sheet, plus a narrower copy when reflection is
 * on. `updateParameters` and `layoutMoonWaves` then set each sheet's density from the wind volume
 * and its target alpha from the wind pitch. On attach, the water joins a sibling reflection clip
 * if one exists.
 */
package yo.nativeland.oriental

import rs.core.MathUtil
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.parts.water.animated.WaterColor
import yo.lib.mp.gl.landscape.parts.water.animated.WaveSheet

class AnimatedWaterPart : yo.lib.mp.gl.landscape.parts.water.animated.AnimatedWaterPart("water_mc/waterPart_mc", null) {
    
    /**
     * Maps absolute wind speed to a base height: 0.002 at 0, rising to 0.004 at 10 and dropping to
     * 0.001 at 15.
     */
    private val heightInterpolator: rs.lib.mp.interpolator.FloatInterpolator

    init {
        val points = arrayOf(
            rs.lib.mp.interpolator.InterpolatorPoint(0f, 0.002f),
            rs.lib.mp.interpolator.InterpolatorPoint(10f, 0.004f),
            rs.lib.mp.interpolator.InterpolatorPoint(15f, 0.001f)
        )
        heightInterpolator = rs.lib.mp.interpolator.FloatInterpolator(points)

        setColorScale(WaterColor.DEEP)
    }

    private fun getWindVolume(): Float {
        val windSpeed = landscapeContext.windSpeed
        if (isFreezing()) return 0f
        // For example, a wind of 10 in either direction gives 0.004 · 0.15 = 0.0006, and freezing
        // weather gives 0.
        return heightInterpolator.interpolate(Math.abs(windSpeed)) * 0.15f
    }
    
    private fun getWindPitch(): Float {
        return MathUtil.interpolate(landscapeContext.windSpeed, 0f, 20f, 0.4f, 0.7f)
    }
    
    override fun createWaterLayers() {
        val scale = vectorScale
        val bounds = waterBounds
        // With a scale of 2, the bounds become (660, 0, 1380, 150).
        val rect = Rect2(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale)
        water.setBoundsRect(rect)
        setBounds(400f, 1500f)
        
        val moon = WaveSheet(checkNotNull(YoStage.instance.sceneController.waveTextureTask.texture))
        water.snowWaves = moon
        moon.amplitude = 5f * scale
        moon.periodMs = 1800L
        moon.waveShiftDiameter = 120f
        moon.perspective = 120f
        moon.verticalSpan = 210f * scale
        moon.x = 500f * scale
        moon.setSheetWidth(700f * scale)
        moon.topOffset = 100f
        moon.farDistance = 420f
        
        if (hasReflection) {
            val moon2 = cloneWaveSheet(moon)
            // The copy is only 40 wide against the 700 of the main sheet, with a smaller wave
            // shift.
            moon2.setSheetWidth(40f * scale)
            moon2.farDistance = 420f
            moon2.waveShiftDiameter = 20f
            water.moonWaves = moon2
        }
    }
    
    override fun layoutMoonWaves(msheet: WaveSheet) {
        // The reflection sheet uses four times the main sheet's density.
        msheet.density = getWindVolume() * 4f
        msheet.setTargetAlpha(getWindPitch())
    }
    
    override fun updateParameters() {
        // This throws until `createWaterLayers` has assigned `snowWaves`.
        val sheet = water.snowWaves ?: throw IllegalStateException("Required value was null.")
        sheet.density = getWindVolume()
        sheet.setTargetAlpha(getWindPitch())
    }

    override fun doAttach() {
        super.doAttach()
        val landscape = checkNotNull(dob)
        val reflection = landscape.requireParent().getChildByNameOrNull("reflection_mc")
        if (reflection != null) {
            this.water.addToReflection(reflection)
            // The fixed level is set only when a reflection clip was found.
            setFixedLevel(400f)
        }
    }

    companion object {
        private val waterBounds = Rect2(330f, 0f, 690f, 75f)
    }
}
