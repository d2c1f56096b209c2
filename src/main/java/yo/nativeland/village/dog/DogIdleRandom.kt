package yo.nativeland.village.dog

import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.nativeland.village.dog.lie.LieOnPawsActivity
import yo.nativeland.village.dog.lie.LieSideActivity
import yo.nativeland.village.dog.lie.LieSleepActivity
import yo.nativeland.village.dog.sit.SitActivity
import kotlin.random.Random

class DogIdleRandom : DogBase() {
    private var idleChance = 0.5f


    private fun playRandomIdle() {


        addPlayAnimation("walk/start_right")

        // Equal weights, so peeing and shaking off each happen half the time.
        RandomUtils.runRandomWeighted(
            0.5f to ::playPeeing,
            0.5f to ::playShakesOff,
        )
    }


    private fun playPeeing() {

        addPlayAnimation("idle/peeing")
    }

    private fun playShakesOff() {
        addPlayAnimation("idle/shakes_off")
    }


    private fun startSit() {
        addAndStart(SitActivity())
    }

    private fun startLieDown() {
        addAndStart(LieOnPawsActivity())
    }

    private fun startLieSleep() {
        addAndStart(LieSideActivity())
    }

    private fun startLieAside() {
        addAndStart(LieSleepActivity())
    }

    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.PASS
    }


    override fun onThinkStep() {
        // The weights total 1.9 rather than 1. Sit is 3.5 times as likely as LieSleepActivity.
        RandomUtils.runRandomWeighted(
            0.7f to ::startSit,
            0.5f to ::startLieDown,
            0.5f to ::startLieSleep,
            0.2f to ::startLieAside,
        )


        // Only half of think steps run the queue (idleChance 0.5).
        if (Random.nextFloat() < idleChance) {
            commandQueue.processQueue()
        }
    }

    override fun onEnterHook() {
        // Half of plays do nothing at all.
        if (Random.nextFloat() < 0.5f) {
            playRandomIdle()
            commandQueue.processQueue()
        }
    }

}
