/*
 * Spawns bugs into the village arena on a random timer driven by the renderer ticker. On attach,
 * outside test, debug and offline modes and only in the green season, it arms a cooldown of up to
 * eight minutes. Each tick counts the cooldown down; when it runs out, the spawner re-arms it and,
 * on a warm day, adds a BugActor running BugWalker.
 */
package yo.nativeland.village.bug

import kotlin.random.Random
import rs.core.CoreConfig
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.village.EnvironmentChecks
import yo.nativeland.village.VillageLandscape

class BugSpawner : LandscapePart() {
    val villageArena: ArenaLandscape
        get() = (landscape as VillageLandscape).villageArena
    private var cooldown: Long = 0
    val isDaytimeSpawn: Boolean
        get() {
            return EnvironmentChecks.isWarmDay(context)
        }

    private val isSpawnAllowed: Boolean
        private get() {
            return EnvironmentChecks.isGreenSeason(context)
        }

    private fun resetCooldown() {
        // Random.nextFloat() lies in [0,1), so the cooldown ranges from 0 to just under 480000 ms.
        cooldown = (Random.nextFloat() * 8 * 60000L).toLong()
    }

    private fun tick(deltaMs: Long) {
        // A zero cooldown means spawning is switched off
        if (cooldown == 0L) return
        cooldown -= deltaMs
        if (cooldown > 0L) return
        cooldown = 0
        resetCooldown()
        if (isDaytimeSpawn) {
            val bug = BugActor(this)
            container.addChild(bug)
            bug.runScriptLoaded(BugWalker())
        }
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.remove(::tick)
    }

    override fun doAttach() {
        if (!CoreConfig.isTestMode && !CoreConfig.debugMode && !CoreConfig.isOffline && isSpawnAllowed) {
            resetCooldown()
        }
        // The listener is added even when no cooldown was armed, and tick then returns at once.
        context.renderer.ticker.onTick.add(::tick)
    }

    companion object {
    }
}
