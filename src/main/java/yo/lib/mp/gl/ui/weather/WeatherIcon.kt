package yo.lib.mp.gl.ui.weather

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.PointResolver
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherIconCodes
import yo.lib.mp.gl.core.YoStage

/**
 * The picture of the weather: one frame of a weather icon set per icon code, chosen by the stage's
 * icon picker. For the time bar it also keeps the time it stands for, the severity of its
 * precipitation and the highest temperature of its stretch.
 */
class WeatherIcon(private val clip: FrameSequenceTexture) : DisplayObjectContainer() {
    constructor(frames: Array<PointResolver>) : this(FrameSequenceTexture(frames))

    var iconCode = -1
        private set
    private var time = 0L
    var maxValue = Float.NaN
    var severityName: String? = null
    private var phase = Float.NaN

    init {
        addChild(clip)
    }

    fun getTime(): Long = time

    fun setTime(value: Long) {
        time = value
    }

    fun setWeather(weather: CurrentWeather, isDaytime: Boolean) {
        iconCode = YoStage.instance.weatherModel.getIconId(weather, !isDaytime)
        // A moment with no weather yet (icon id -1) shows no icon.
        clip.isVisible = iconCode != -1
        if (iconCode != -1) clip.gotoFrame(iconCode)
        maxValue = weather.temperature.value
        severityName = if (WeatherIconCodes.isPrecipitation(iconCode)) WeatherIconCodes.intensityOf(iconCode) else null
    }

    /**
     * Shows the weather of a moment, dimmed while a newer weather is on its way.
     */
    fun updateWeather(weather: CurrentWeather, pending: Boolean, isDaytime: Boolean) {
        setWeather(weather, isDaytime)
        clip.alpha = if (pending) 0.5f else 1f
    }

    /**
     * The moon phase a night icon stands for, 0 to 1; NaN for none.
     */
    fun setPhase(value: Float) {
        phase = value
    }
}

