/*
 * Draws rain as a sheet sprite and plays a looping rain sound, both driven by the weather in the
 * landscape context. The sheet is created from the stage's rain texture the first time the
 * component becomes active. Only onContextEvent, doDispose and the inactive branch check that it
 * exists, so validation callbacks must come after activation. A weather change, or a change to
 * everything, runs updateFromWeather, which sets visibility, wind, intensity, sound and then
 * alpha. A light-only change recomputes alpha. The intensity field remembers the last applied
 * intensity, so the sound is reconfigured only when it changes.
 */
package yo.lib.mp.gl.landscape.cover

import kotlin.math.max
import kotlin.math.min
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.core.service.CrashReporter
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory
import yo.core.weather.PrecipitationTables
import yo.lib.mp.gl.LandscapeSpriteFactory
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeComponent

class RainBox(context: LandscapeContext
) : LandscapeComponent(context) {
    /**
     * Lateinit: reading it before the first onActiveChanged(true) throws.
     */
    lateinit var sheet: RainSheetBase
    private var sound: Sound? = null
    /**
     * Last intensity name given to applySound. Null means no rain, and updateSoundPlay keeps the
     * sound paused in that case.
     */
    private var intensity: String? = null
    private val intensityCurve = CoverInterpolator()

    init {
        name = "rainBox"
    }

    /**
     * Alpha is the lightness curve value times the intensity factor. For example, a curve value of
     * 0.8 with a factor of 0.5 gives an alpha of 0.4. An unknown intensity name is reported and
     * then treated as "regular".
     */
    private fun updateAlpha() {
        val lightness: Float = ColorUtil.getLightness(landscapeContext.sky.color)
        val alpha = intensityCurve.interpolate(lightness)
        val precipitation = landscapeContext.momentModel.weather.sky.precipitation
        val intensity = precipitation.intensity
        if (intensity == null) {
            severe("RainBox, intensity = null, skipped")
            return
        }
        var model = PrecipitationTables.intensities[intensity] as PrecipitationTables.IntensityParams?
        if (model == null) {
            CrashReporter.setString("intensity", intensity)
            val exception: Throwable = IllegalStateException("Unexpected rain intensity")
            CrashReporter.recordException(exception)
            model = checkNotNull(PrecipitationTables.intensities["regular"] as PrecipitationTables.IntensityParams?)
        }
        val factor = model.factor
        sheet.alpha = alpha * factor
    }

    private fun updateFromWeather() {
        val precipitation = landscapeContext.momentModel.weather.sky.precipitation
        // Sleet counts here and also in SnowBox, so both sheets show during sleet.
        val validData = precipitation.isRain() || precipitation.isSleet()
        sheet.isVisible = validData
        if (!validData) {
            applySound(null)
            return
        }
        val intensity = precipitation.intensity
        val intensityValue = precipitation.getIntensityValue()
        var windSpeed = landscapeContext.windSpeed
        // A NaN wind speed falls back to 5 for the sheet only; the context value is not changed.
        if (windSpeed.isNaN()) {
            severe("RainBox.findRainAngle(), wind speed is unknown.")
            windSpeed = 5f
        }
        sheet.windSpeed = windSpeed
        sheet.intensity = intensityValue
        applySound(intensity)
        updateAlpha()
    }

    private fun applySound(intensity: String?) {
        // updateFromWeather runs on every weather event, but a repeated intensity returns here, so
        // volume and play() are reapplied only when the intensity changes.
        if (this.intensity == intensity) return
        this.intensity = intensity
        if (intensity == null) {
            updateSoundPlay()
            return
        }
        var sound = sound
        if (sound == null) {
            sound = SoundFactory.create(soundManager, "core/rain_universal.ogg")
            sound.name = "rain@${stage?.name}"
            this.sound = sound
        }
        var volume = 1f
        // "light" maps to 0.2, "regular" to 0.6, and any other name keeps 1. The clamp below keeps
        // the volume within 0..1.
        if (intensity == "light") {
            volume = 0.2f
        } else if (intensity == "regular") {
            volume = 0.6f
        }
        sound.volume = min(1f, max(0f, volume))
        sound.setPan(0f)
        sound.loopCount = -1
        // The sound starts paused when the component is not playing.
        sound.isPaused = !isPlay
        sound.play()
        updateSoundPlay()
    }

    private fun updateSoundPlay() {
        // The sound is audible only while playing and while a rain intensity is set.
        val actualPlay = isPlay && intensity != null
        val sound = sound
        sound?.isPaused = !actualPlay
    }

    override fun onContextEvent(event: DeltaEvent) {
        val delta = event.delta as ContextDelta
        if (delta.allChanged || delta.weatherChanged) {
            updateFromWeather()
        }
        // Light changes skip alpha while the sheet is hidden, because updateFromWeather recomputes
        // alpha when rain appears.
        if (this::sheet.isInitialized && delta.lightChanged && sheet.isVisible) {
            updateAlpha()
        }
    }

    override fun doDispose() {
        sound?.dispose()
        if (this::sheet.isInitialized && !sheet.isDisposed) {
            sheet.dispose()
        }
        super.doDispose()
    }

    override fun onValidatedChanged(validated: Boolean) {
        sheet.isPlay = validated
        updateSoundPlay()
    }

    /**
     * Deactivation only disables the sheet. Reactivation rereads the weather before enabling it
     * again.
     */
    override fun onActiveChanged(active: Boolean) {
        if (!active) {
            if (this::sheet.isInitialized) {
                sheet.isEnabled = false
            }
            return
        }
        if (!this::sheet.isInitialized) {
            sheet = LandscapeSpriteFactory.createCoverSprite(checkNotNull(YoStage.instance.sceneController.rainTextureTask.texture))
            addChild(sheet)
            sheet.isVisible = false
            sheet.isEnabled = isActive()
            sheet.windSpeed = 5f
            sheet.isPlay = isPlay
        }
        updateFromWeather()
        sheet.isEnabled = true
    }

    /**
     * The sheet's position is set to half the box size on each axis. The size is truncated to Int
     * before setSize.
     */
    override fun onValidate() {
        sheet.setSize(width.toInt(), height.toInt())
        sheet.x = width / 2
        sheet.y = height / 2
    }
}
