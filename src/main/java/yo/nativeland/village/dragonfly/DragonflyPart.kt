/*
 * Runs a countdown on the renderer ticker that spawns dragonflies. doAttach arms it with a random
 * delay of 0 to 4 minutes, but only outside disabled, test and preview modes and only when
 * isNightTime holds. Each expiry rearms the countdown and, if isDayTime holds, adds a
 * DragonflyActor to the container running DragonflyFlyActivity.
 */
package yo.nativeland.village.dragonfly

import kotlin.random.Random
import rs.core.CoreConfig
import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.village.EnvironmentChecks
import yo.nativeland.village.VillageLandscape

/**
 * Spawns dragonflies on a randomized countdown.
 */
class DragonflyPart : LandscapePart() {
    private val sound: SoundManagerBase by lazy { createSound() }
    private var countdown: Long = 0L

    val village
        get() = (landscape as VillageLandscape).villageArena

    private fun resetCountdown() {
        // Draws 0 to 240000 ms; a draw of exactly 0 leaves tick idle.
        countdown = ((Random.nextFloat() * 4 * MS_MINUTE).toLong())
    }

    private fun isDayTime(): Boolean {
        return EnvironmentChecks.isWarmDay(context)
    }

    private fun isNightTime(): Boolean {
        return EnvironmentChecks.isGreenSeason(context)
    }

    private fun createSound() =
        SoundPoolFactory.create((landscape as VillageLandscape).villageArena.getSoundManager())

    private fun tick(dtMs: Long) {
        // A countdown of zero means it is not armed, so nothing happens.
        if (countdown == 0L) return
        countdown -= dtMs
        if (countdown <= 0) {
            countdown = 0L
            resetCountdown()

            if (isDayTime()) {
                val dragonfly = DragonflyActor(this@DragonflyPart)
                container.addChild(dragonfly)
                dragonfly.runScript(DragonflyFlyActivity())
            }
        }
    }

    override fun doDetach() {
        // Removes the listener that doAttach added.
        stage.renderer.ticker.onTick.remove(::tick)
    }

    override fun doAttach() {
        if (!CoreConfig.disabledFlag.value && !CoreConfig.isTestMode && !CoreConfig.isPreviewMode) {
            if (isNightTime()) {
                resetCountdown()
            }
        }
        stage.renderer.ticker.onTick.add(::tick)
    }

    companion object {
        private const val MS_MINUTE = 60000L
    }
}
