/*
 * Spawns butterflies, moths and fireflies into the village arena on a random timer driven by the
 * ticker, with a cooldown of under two minutes. When the cooldown expires, a warm day yields a
 * daytime butterfly. Otherwise night conditions allow moths and fireflies, and if neither is
 * allowed nothing spawns that cycle. Each spawned actor is added to the container and runs
 * ButterflyRoamer.
 */
package yo.nativeland.village.butterfly

import java.util.ArrayList
import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.random.RandomUtils
import rs.core.time.TimeUtil
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.village.EnvironmentChecks
import yo.nativeland.village.VillageLandscape
import yo.nativeland.village.butterfly.ButterflyActor.ButterflyType

class ButterflySpawner : LandscapePart() {
    val villageArena: ArenaLandscape
        get() = (landscape as VillageLandscape).villageArena
    private var cooldown: Long = 0
    private val isSpawnAllowed: Boolean
        private get() {
            return EnvironmentChecks.isGreenSeason(context)
        }
    private val isFireflyTime: Boolean
        private get() {
            return isNightTime
        }

    private fun resetCooldown() {
        cooldown = (Random.nextFloat() * 2 * 60000L).toLong()
    }

    val isDaytimeSpawn: Boolean
        get() {
            return EnvironmentChecks.isWarmDay(context)
        }
    val isNightTime: Boolean
        get() {
            val now = context.time.getLocalTime()
            val isNightCutoffsForNoon = TimeUtil.hour(now) >= 23 || TimeUtil.hour(now) <= 6
            // Night means sun elevation at most 4.0 or a local hour from 23 through 6, together
            // with no precipitation. For example, hour 22 with elevation 10 is not night, and hour
            // 5 in rain is not night either.
            return (context.momentModel.weatherMoment.sunMoonState.sunPosition.elevation <= 4.0 || isNightCutoffsForNoon) && !context.weather.hasPrecipitation()
        }

    private fun tick(deltaMs: Long) {
        // A zero cooldown means spawning is switched off
        if (cooldown == 0L) return
        cooldown -= deltaMs
        if (cooldown > 0L) return
        cooldown = 0
        // Re-arming before the type is chosen means that an early return on an empty whitelist
        // still waits for the next cycle, instead of leaving the cooldown at 0.
        resetCooldown()
        val type: ButterflyType
        if (isDaytimeSpawn) type =
            ButterflyType.BUTTERFLY else {
            val whitelist = ArrayList<ButterflyType>()
            if (isNightTime) whitelist.add(ButterflyType.MOTH)
            // isFireflyTime equals isNightTime, so at night both types are candidates and at other
            // times neither is.
            if (isFireflyTime) whitelist.add(ButterflyType.FIREFLY)
            if (whitelist.isEmpty()) return
            type = RandomUtils.randomElement(whitelist)
        }
        val butterfly = ButterflyActor(this, type)
        container.addChild(butterfly)
        butterfly.runScriptLoaded(ButterflyRoamer())
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.remove(::tick)
    }

    override fun doAttach() {
        if (!CoreConfig.isTestMode && !CoreConfig.debugMode && !CoreConfig.isOffline && isSpawnAllowed) {
            resetCooldown()
        }
        context.renderer.ticker.onTick.add(::tick)
    }

    companion object {
    }
}
