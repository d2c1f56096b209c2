/*
 * Schedules migratory flock fly-throughs from a countdown. Outside static, test and screenshot
 * modes and outside winter, doAttach arms it and may spawn a flock at once at a viewport corner.
 * tick, on the stage ticker until detach, subtracts each tick's value, re-arms the countdown on
 * expiry and spawns a flock with a FlockSpawnCommand when canSpawn holds. Climate and season set
 * chance, which sets the delay.
 */
package yo.nativeland.village.migratoryBirds

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.MathUtil
import rs.core.log
import yo.core.location.climate.Climate
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.village.VillageLandscape

class MigratoryBirdsController() : LandscapePart() {
    override fun doDetach() {
        getStage().renderer.ticker.onTick.remove(::tick)
    }

    private fun tick(l: Long) {
        // A zero timer means not armed: if doAttach's mode or winter check fails, the timer stays
        // zero and no flock ever comes.
        if (flyThroughTimer == 0L) return
        flyThroughTimer -= l
        if (flyThroughTimer <= 0) {
            flyThroughTimer = 0

            // Re-arms before spawning, so the next fly-through is scheduled even when canSpawn is
            // false.
            resetFlyTimer()

            if (canSpawn()) {
                val flock = Flock(this)
                flock.runScriptLoaded(FlockSpawnCommand())
            }
        }
    }

    private val isNotWinter: Boolean
        get() = season != "winter"

    private val season: String?
        get() = getLandscape().getContext().momentEvent.getSeasonId()

    private var flyThroughTimer: Long = 0

    private val climate: Climate?
        get() {
            val landscape = getLandscape()
            val context = landscape.getContext()
            val location = context.locationState
            val info = location.getCurrentInfo()
            return info?.getClimate()
        }

    private fun resetFlyTimer() {
        if (chance.isNaN()) {
            // A NaN chance, from a season outside the four handled, gives a fixed delay: 600000 at
            // time speed 1, 300000 at 2.
            flyThroughTimer = (10 * 60000L / CoreConfig.getTimeSpeed()).toLong()
        } else {
            // The delay is uniform in [0, 1.5/chance × 60000): chance 0.1 gives up to 900000 at
            // time speed 1, so a higher chance means shorter waits.
            flyThroughTimer = (Random.nextFloat() * (1.5f / chance) * 60000L / CoreConfig.getTimeSpeed()).toLong()
            log("migratory birds, flyThroughTimer=$flyThroughTimer")
        }
    }

    fun canSpawn(): Boolean {
        return isPlay()
    }

    fun getArena(): ArenaLandscape {
        return (getLandscape() as VillageLandscape).villageArena
    }

    val chance: Float
        get() {
            val climateValue = checkNotNull(climate).getValueAt(simulatedTime)
            var probability = climateValue.second
            if (probability.isNaN()) return 0.01f

            when(season){
                "spring" -> probability = MathUtil.triangleWave(probability)
                "naked" -> return 0.1f + 0.7f * (1 - probability)
                "summer" -> return 0.1f
                "autumn" -> {}
                else -> return Float.NaN
            }

            // Autumn maps probability 0.5 to 0.45; spring first runs it through triangleWave;
            // naked inverts it, so 0.2 gives 0.66.
            return 0.1f + 0.7f * probability
        }

    val simulatedTime: Long
        get() = getLandscapeContext().time.getGmt()

    override fun doAttach() {
        log("Migratory birds.launch(), chance=${climate?.let { chance }}")
        if (
            !CoreConfig.getStaticMode().value
            && !CoreConfig.isTest
            && !CoreConfig.isScreenshot
            && isNotWinter
        ) {
            resetFlyTimer()

            // A uniform draw below chance spawns at once, so about 45% of attaches spawn at a
            // chance of 0.45; a NaN chance never spawns.
            if (canSpawn() && !chance.isNaN() && Random.nextFloat() < chance) {
                val flock = Flock(this)
                val command = FlockSpawnCommand()
                command.setSpawnX(flock.getViewportCorner().random())
                flock.runScriptLoaded(command)
            }
        }

        getStage().renderer.ticker.onTick.add(::tick)
    }

    companion object {

    }
}
