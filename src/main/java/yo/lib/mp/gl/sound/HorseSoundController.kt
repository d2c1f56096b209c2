/*
 * Schedules random horse or cow sounds on its own TimerQueue, separate from SoundContext, so its
 * owner must call start, setMuted and stop. start begins a chain in which each HorseTimer run
 * clears the timer field, plays its sound and schedules the next. scheduleSound first removes any
 * pending timer, so at most one timer is pending at a time.
 */
package yo.lib.mp.gl.sound

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.time.TimedAction
import rs.core.time.TimerQueue
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory
import rs.lib.mp.sound.VolumeSource

class HorseSoundController(soundManager: SoundManager, private val type: Int) {
    private var volumeProvider: VolumeSource? = null
    private val timerQueue = TimerQueue()
    private val pool: SoundManagerBase = SoundPoolFactory.create(soundManager)
    private var delayFactor = 0f
    private var timer: TimedAction? = null

    fun stop() {
        timerQueue.reset()
        pool.dispose()
    }

    fun setMuted(value: Boolean) {
        timerQueue.setPlaying(value)
        pool.setEnabled(!value)
    }

    fun setVolumeProvider(provider: VolumeSource?) {
        this.volumeProvider = provider
    }

    fun start() {
        delayFactor = 150000f
        if (!delayFactor.isNaN()) {
            scheduleSound()
        }
    }

    fun playSound(v: String?) {
        val name = "core/$v"
        // The provider's value, or 0 when no provider is set, is passed as the third play
        // argument, and the volume is fixed at 1.
        pool.play(name, 1f, volumeProvider?.run() ?: 0f, 0)
    }

    private fun scheduleSound() {
        val random = Random.Default
        // Delays are drawn uniformly below twice delayFactor, so up to 300000 timer units after
        // start.
        val delay = (random.nextFloat() * delayFactor * 2).toLong()
        val name: String?
        when (type) {
            0 -> {
                val n = random.nextFloat()
                name = if (n < 0.05) {
                    RandomUtils.requireRandomElement(longNeighSounds)
                } else if (n < 0.2) {
                    RandomUtils.requireRandomElement(neighSounds)
                } else RandomUtils.requireRandomElement(snortSounds)
            }
            1 -> {
                name = RandomUtils.requireRandomElement(mooSounds)
            }
            else -> name = null
        }
        timer?.let {
            timerQueue.removeEvent(it)
        }
        val timer = HorseTimer(delay, this, name)
        timerQueue.addEvent(timer)
        this.timer = timer
    }

    private class HorseTimer(
        time: Long, private val controller: HorseSoundController, private val tweet: String?
    ) : TimedAction(time) {

        override fun run(isCancelled: Boolean) {
            controller.timer = null
            if (isCancelled) return
            controller.playSound(tweet)
            controller.scheduleSound()
        }
    }

    companion object {
        val snortSounds = arrayOf("horse_snort-01", "horse_snort-02", "horse_snort-03")
        val neighSounds = arrayOf("horse_neigh-01", "horse_neigh-02")
        val mooSounds = arrayOf("moo-01", "moo-02", "moo-03", "moo-04")
        private val mooFarSounds = arrayOf("moo_far-02")
        val longNeighSounds = arrayOf("horse_neigh_long-01")
    }
}
