/*
 * Plays a looping cricket sound whose volume follows the context's sun elevation reading and is
 * silenced outside a narrow set of conditions. update must run after SoundContext.readWeather, or
 * the checkNotNull on weather throws.
 */
package yo.lib.mp.gl.sound

import rs.lib.mp.sound.Sound

class CricketsSoundController(c: SoundContext) :
    BaseSoundController(c) {
    private val player: Sound

    init {
        val player = Sound.create(c.soundManager, "core/crickets_loop_1")
        player.setLooping(true)
        this.player = player
        soundContext.addPlayer(player)
    }

    fun update() {
        val weather = checkNotNull(soundContext.weather)
        // NaN means silence; only a night outside winter, with no precipitation, a sky that is not
        // freezing and a temperature above 5 sets a value, and an unknown temperature counts as
        // warm enough.
        var q = Float.NaN
        if (!soundContext.isWinter) {
            if (!soundContext.isDay) {
                if (soundContext.precipitationType == null) {
                    if (!weather.sky.isFreezing && (soundContext.temperature.isNaN() || soundContext.temperature > 5)) {
                        q = SoundVolumeMapper.instance.toVolume(soundContext.latitude)
                    }
                }
            }
        }
        var isSilence = q.isNaN()
        player.setPlaying(!isSilence)
        if (isSilence) return;
        player.setVolume(q * 0.08f)
    }
}
