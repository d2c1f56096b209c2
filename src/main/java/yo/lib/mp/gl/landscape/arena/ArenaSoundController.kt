package yo.lib.mp.gl.landscape.arena

import rs.core.time.RsTimer
import rs.lib.mp.sound.Sound

/**
 * The arena's ambient tracks, one per name (the village's rain): a track loops from [play] until
 * [stop], and with a fade time it rises from silence to full volume over that time.
 */
class ArenaSoundController(private val arena: ArenaLandscape) {
    /** [path] is the file in the arena's sound folder; null takes "village/<name>.ogg", as [ArenaSound] names its sounds. */
    class Track(val name: String, val path: String?)

    private val sounds = HashMap<String, Sound>()
    private val playing = HashSet<String>()
    private val fades = HashMap<String, RsTimer>()

    fun play(track: Track, fadeMs: Long) {
        val name = track.name
        val sound = sounds.getOrPut(name) { arena.soundManager.getSound(track.path ?: "village/$name.ogg") }
        cancelFade(name)
        sound.loopCount = -1
        if (fadeMs > 0) {
            val steps = (fadeMs / FADE_STEP_MS).toInt().coerceAtLeast(1)
            sound.volume = 0f
            val timer = RsTimer(FADE_STEP_MS, steps)
            timer.onTick.add {
                sound.volume = it.tickCount.toFloat() / steps
                if (it.tickCount >= steps) fades.remove(name)
            }
            fades[name] = timer
            timer.start()
        } else {
            sound.volume = 1f
        }
        sound.play()
        playing.add(name)
    }

    /** Whether the track was started and not stopped since. */
    fun isPlaying(name: String): Boolean = name in playing

    fun stop(name: String) {
        cancelFade(name)
        sounds[name]?.stop()
        playing.remove(name)
    }

    fun stopAll() {
        for (name in sounds.keys) stop(name)
    }

    /** Forgets the tracks; call after [stopAll]. */
    fun clear() {
        for (name in fades.keys.toList()) cancelFade(name)
        sounds.clear()
        playing.clear()
    }

    private fun cancelFade(name: String) {
        fades.remove(name)?.stop()
    }

    private companion object {
        const val FADE_STEP_MS = 100L
    }
}
