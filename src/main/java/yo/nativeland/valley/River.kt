/*
 * Sets up the valley river as animated shallow water. createWaterLayers sizes the water and builds
 * a snow wave sheet. When the part has reflection, it also clones a narrower moon wave sheet from
 * it. updateParameters later tunes the snow sheet, and layoutMoonWaves tunes the moon sheet from
 * wind speed.
 */
package yo.nativeland.valley

import rs.core.MathUtil
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.parts.water.animated.AnimatedWaterPart
import yo.lib.mp.gl.landscape.parts.water.animated.WaterColor
import yo.lib.mp.gl.landscape.parts.water.animated.WaveSheet
import kotlin.math.pow

class River() : AnimatedWaterPart("river/waterPart_mc", null) {
    private val interpolator = Interpolator(
            arrayOf(InterpolatorPoint(0f, 0.002f), InterpolatorPoint(8f, 0.008f), InterpolatorPoint(15f, 0.001f))
    )

    init {
        this.setColorScale(WaterColor.SHALLOW)
    }

    override fun createWaterLayers() {
        val factor = this.scale
        // The bounds scale with the part; at scale 2 the rect is at x 0, y -4, and is 1520 wide
        // and 320 high.
        val rect = Rect2(sheetBounds.x * factor, sheetBounds.y * factor, sheetBounds.width * factor, sheetBounds.height * factor)
        this.water.setBoundsRect(rect)
        this.setBounds(1000F, 2000F)
        // checkNotNull throws if the shared wave texture is still null at this point.
        val sheet = WaveSheet(checkNotNull(YoStage.instance.sceneController.waveTextureTask.texture))
        water.snowWaves = sheet
        sheet.amplitude = 1.5f * factor
        sheet.periodMs = 800L
        sheet.waveShiftDiameter = 120f
        sheet.perspective = 120f
        sheet.verticalSpan = 140f * factor
        sheet.x = 230f * factor
        sheet.setSheetWidth(150f * factor)
        sheet.topOffset = 100f
        sheet.farDistance = 420f
        if (this.hasReflection){
            val sheet1 = cloneWaveSheet(sheet)
            sheet1.setSheetWidth(20f * factor)
            sheet1.farDistance = 420f
            sheet1.waveShiftDiameter = 20f
            water.moonWaves = sheet1
        }
    }

    override fun layoutMoonWaves(msheet: WaveSheet){
        val w = context.windSpeed
        // Passes the squared wind speed together with the bounds 0 and 400 (20 squared) and the
        // alpha bounds 0.4 and 0.7.
        val g= MathUtil.interpolate(w * w, 0f, 20F.pow(2f), 0.4f, 0.7f)
        msheet.density = 0.003f
        msheet.setTargetAlpha(g)
    }

    override fun updateParameters() {
        val density = if (isFreezing()) 0.0f else 0.0025000002f
        // Relies on createWaterLayers having set snowWaves; otherwise this throws.
        val msheet = water.snowWaves ?: throw IllegalStateException("Required value was null.")
        msheet.density = density
        msheet.setTargetAlpha(0.5f)
    }

    companion object {
        private val sheetBounds = Rect2(0f, -2f, 760f, 160f)
    }

}
