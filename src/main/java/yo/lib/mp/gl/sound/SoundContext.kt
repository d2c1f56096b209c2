/*
 * Holds the snapshot of the environment that the sound controllers read, together with a registry
 * of the sounds they own. readWeather copies sun elevation, season, day flag, weather, temperature
 * and precipitation from the landscape context, and the controllers then read these values in
 * their update calls. Loops, players and pools registered through the add methods are paused
 * together by setPaused and released by dispose.
 */
package yo.lib.mp.gl.sound

import rs.core.time.TimerQueue
import rs.lib.mp.sound.LoopSound
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundManagerBase
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.landscape.context.LandscapeContext

class SoundContext(var soundManager: SoundManager, val landscapeContext: LandscapeContext) {
    /**
     * Assigned from outside; getTimer and the tweet controller throw while this is null, including
     * after dispose.
     */
    var timerQueue: TimerQueue? = null
        get
        set
    var weather: CurrentWeather? = null
        private set
    var latitude = 0.0
        private set
    var season: String? = null
        private set
    var temperature = 0f
        private set
    var humidity = 0f
        private set
    var precipitationType: String? = null
        private set
    var isDay = false
        private set
    private var modelElevation = 0f

    private val loops = ArrayList<LoopSound>()
    private val players = ArrayList<Sound>()
    private val pools = ArrayList<SoundManagerBase>()

    fun getTimer(): TimerQueue = checkNotNull(timerQueue)

    fun addPlayer(player: Sound) {
        players.add(player)
    }

    fun addLoop(loop: LoopSound) {
        loops.add(loop)
    }

    fun addPool(pool: SoundManagerBase) {
        pools.add(pool)
    }

    /**
     * Resets and drops the timer queue before disposing every registered sound and clearing the
     * lists, so later getTimer calls fail until a new queue is assigned.
     */
    fun dispose() {
        timerQueue?.reset()
        timerQueue = null
        for (i in loops.indices) {
            loops[i].dispose()
        }
        loops.clear()
        for (i in players.indices) {
            players[i].dispose()
        }
        players.clear()
        for (i in pools.indices) {
            pools[i].dispose()
        }
        pools.clear()
    }

    val isWinter: Boolean
        get() {
            return season == "winter" || season == "naked"
        }

    fun readWeather() {
        val momentModel = landscapeContext.momentModel
        // The controllers read latitude as the sun's elevation in degrees, NaN without location info.
        latitude = landscapeContext.locationState.getCurrentInfo()?.let { momentModel.weatherMoment.sunMoonState.sunPosition.elevation } ?: Double.NaN

        season = momentModel.moment.getSeasonId()

        isDay = momentModel.weatherMoment.isDaytime
        modelElevation = momentModel.weatherMoment.sunMoonState.sunPosition.elevation.toFloat()

        val weather = landscapeContext.weather
        this.weather = weather

        temperature = weather.temperature.value
        humidity = weather.wind.speed.value
        // Reset on each read so it stays null unless the sky reports rain or snow; the early
        // return below keeps it null for any other precipitation.
        precipitationType = null
        val precipitation = weather.sky.precipitation
        if (!precipitation.isRain() && !precipitation.isSnow()) return
        precipitationType = precipitation.type
    }

    fun setPaused(isPaused: Boolean) {
        timerQueue?.setPlaying(isPaused)
        for (i in loops.indices) {
            loops[i].setEnabled(!isPaused)
        }

        for (i in players.indices) {
            players[i].setPaused(isPaused)
        }
        for (i in pools.indices) {
            pools[i].setEnabled(!isPaused)
        }
    }
}
