/*
 * Plays a sound placed at the actor on the stage. playSound and playVillageSound fetch a sound
 * from the arena's sound manager, and playVillageSound looks it up under "village/" and renames it
 * to its short name. playLoadedSound then sets pan and volume from where the actor stands, sets
 * the loop count and starts playback. The delayed variants post the same call to the main thread
 * controller and do nothing if the actor has been disposed before the delay ends.
 */
package yo.lib.mp.gl.landscape.arena

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import rs.core.App
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.sound.Sound

class ArenaSound(private val arenaActor: ArenaActor) {
    val arena: ArenaLandscape
        get() {
            return arenaActor.arena
        }

    fun playSound(path: String, loop: Boolean = false, volume: Float = 1f): Sound {
        val sound = arena.soundManager.getSound(path)
        playLoadedSound(sound, loop, volume)
        return sound
    }

    fun playLoadedSound(
        sound: Sound, loop: Boolean = false, volume: Float = 1f
    ) {
        applyPanAndVolume(sound, volume)
        sound.loopCount = if(loop) -1 else 0
        sound.play()
    }

    fun playSoundDelayed(delay: Long, path: String, loop: Boolean = false, volume: Float = 1f) {
        // checkNotNull throws at once if there is no main thread controller. The disposal check
        // runs later, when the posted block fires.
        checkNotNull(App.mainThreadController()).postAfter({
            if (!arenaActor.isDisposed) {
                playSound(path, loop, volume)
            }
        }, delay)
    }

    fun playVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): Sound {
        var sound = arena.soundManager.getSound("village/$name")
        sound.name = name
        playLoadedSound(sound, loop, volume)
        return sound
    }

    /** Plays the village sound [name] once. */
    fun play(name: String): Sound = playVillageSound(name)

    fun playVillageSoundDelayed(delay: Long, name: String, loop: Boolean = false) {
        checkNotNull(App.mainThreadController()).postAfter({
            if (!arenaActor.isDisposed) {
                playVillageSound(name, loop)
            }
        }, delay)
    }

    /**
     * Pan maps the actor's global screen x over the renderer width onto -1..1, so x=0 gives -1,
     * the centre gives 0 and the right edge gives 1. Volume starts at exp(-|pan|)·volume·0.5,
     * which is 0.5 at the centre and about 0.18 at an edge. Beyond worldZ 740 it fades by
     * exp(-(z-740)/500), so z=1240 multiplies it by about 0.37. A falloff on the distance from the
     * view centre is then applied.
     */
    fun applyPanAndVolume(sound: Sound, volume: Float = 1f) {
        // Pan follows the actor's horizontal position on the stage; volume fades with distance and off-center position
        val pan = arena.container.localToGlobal(Point2(arenaActor.screenX, arenaActor.getScreenY())).data[0] / arena.getLandscape().renderer.width * 2 - 1
        var volumeFactor = exp(-abs(pan)) * volume * 0.5f
        volumeFactor *= exp(-(max(0f, arenaActor.worldZ - 740) / 500f)).toFloat()
        volumeFactor *= MathUtil.falloff(
            abs(arenaActor.screenX / arenaActor.landscapeView.width - 0.5f),
            0.65f,
            0.5f
        )
        // An off-screen actor can give |pan| > 1, so pan is clamped here; the volume above uses
        // the unclamped pan.
        val clampedPan = max(min(pan, 1f), -1f)
        sound.pan = clampedPan
        sound.volume = volumeFactor
    }
}
