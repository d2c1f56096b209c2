/*
 * Draws snow, sleet or hail as an overlay sheet. The sheet is tinted by the landscape's "air_snow"
 * color transform and given the wind speed as its scale. The sheet is created from the stage's
 * snow texture on first activation. A weather change, or a change to everything, runs updateSheet,
 * which looks up the intensity threshold by name in PrecipitationTables and then retints. A
 * light-only change just retints.
 */
package yo.lib.mp.gl.landscape.cover

import rs.core.event.DeltaEvent
import rs.core.severe
import rs.core.service.CrashReporter
import rs.lib.mp.color.ColorTransformUtil
import yo.core.weather.PrecipitationTables
import yo.core.weather.part.Precipitation
import yo.lib.mp.gl.LandscapeSpriteFactory
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeComponent

class SnowBox(context: LandscapeContext
) : LandscapeComponent(context) {
    private lateinit var sheet: SnowSheetBase
    /**
     * Reused buffer that findColorTransform writes into on each tint update.
     */
    private val tint = ColorTransformUtil.create()

    private fun findSnowWindSpeed(): Float {
        var windSpeed = landscapeContext.windSpeed
        if (windSpeed.isNaN()) {
            severe("SnowView.findSnowWindSpeed(), wind speed is unknown.")
            windSpeed = 5f
        }
        return windSpeed
    }

    /**
     * Copies only the red, green and blue terms into the sheet color; alpha is left as it is.
     */
    private fun updateTint() {
        val ct = tint
        landscapeContext.findColorTransform(ct, 0f, "air_snow")
        var color = sheet.color4
        color[0] = ct[0]
        color[1] = ct[1]
        color[2] = ct[2]
    }

    private fun updateSheet() {
        val precipitation: Precipitation = landscapeContext.momentModel.weather.sky.precipitation
        // Sleet and hail also show the snow sheet. When there is no valid data, the sheet's
        // previous intensity and type are left in place.
        val validData = precipitation.isSnow() || precipitation.isSleet() || precipitation.isHail()
        sheet.isVisible = validData
        if (!validData) {
            return
        }
        var intensityName: String? = precipitation.intensity
        // Holds the name that actually matched a threshold, and is used only in the NaN message.
        var knownIntensityName = "regular"
        if (intensityName == null) {
            severe("Snow intensity is missing")
            intensityName = "regular"
        }
        // Both a missing name and "unknown" resolve to "regular".
        if (intensityName == "unknown") {
            intensityName = "regular"
        }
        // An unrecognized name is reported, and the "regular" threshold is used instead.
        var intensity = PrecipitationTables.thresholds[intensityName] as Float?
        if (intensity == null) {
            val exception: Throwable = IllegalStateException("Unexpected intensity, intensity=$intensityName")
            CrashReporter.recordException(exception)
            intensity = checkNotNull(PrecipitationTables.thresholds["regular"] as Float?)
        } else {
            knownIntensityName = intensityName
        }
        // A NaN threshold falls back to 0.5.
        if (intensity.isNaN()) {
            severe("SnowBox.update(), invalid intensity. intensity = \"${knownIntensityName}\"")
            intensity = 0.5f
        }
        sheet.intensity = intensity
        sheet.type = precipitation.type ?: "snow"
        val windSpeed = findSnowWindSpeed()
        // The wind speed is stored as the sheet scale, which SnowSheet uses to tilt the fall
        // direction.
        sheet.scale = windSpeed
        updateTint()
    }

    override fun onContextEvent(event: DeltaEvent) {
        val delta = event.delta as ContextDelta
        if (delta.allChanged || delta.weatherChanged) {
            updateSheet()
        } else if (delta.lightChanged) {
            updateTint()
        }
    }

    override fun doDispose() {
        if (this::sheet.isInitialized) {
            if (!sheet.isDisposed) {
                sheet.dispose()
            }
        }
        super.doDispose()
    }

    override fun onValidatedChanged(validated: Boolean) {
        sheet.isPlay = validated
    }

    override fun onActiveChanged(active: Boolean) {
        if (!active) {
            sheet.isEnabled = false
            return
        }
        if (!this::sheet.isInitialized) {
            sheet = LandscapeSpriteFactory.createOverlayCover(checkNotNull(YoStage.instance.sceneController.snowTextureTask.texture))
            sheet.isVisible = false
            sheet.isEnabled = isActive()
            sheet.isPlay = isPlay
            addChild(sheet)
        }
        updateSheet()
        sheet.isEnabled = true
    }

    override fun onValidate() {
        sheet.setSize(width.toInt(), height.toInt())
        sheet.x = width / 2
        sheet.y = height / 2
    }
}
