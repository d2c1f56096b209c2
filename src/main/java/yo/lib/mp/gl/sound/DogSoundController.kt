/*
 * Plays random dog barks on the context's shared timer queue. update starts a chain only when no
 * timer is pending, and each DogTimer run clears the field, plays its variant and schedules the
 * next, so at most one timer is pending at a time. Some variants repeat a few times in a burst at
 * the same pan before a new random wait of up to 60000 timer units begins.
 */
package yo.lib.mp.gl.sound

import kotlin.random.Random
import rs.core.random.RandomUtils
import rs.core.time.TimedAction
import rs.core.util.StringUtil

class DogSoundController(soundContext: SoundContext) : BaseSoundController(soundContext) {
    private var timer: TimedAction? = null
    private var variant = 1
    private val maxVariant = 11

    private var currentVariant = 0
    private var pan = 0f
    private var repeatsLeft = 0

    private var repeatDelay: Long = 0
    /**
     * Variants listed here repeat in bursts, and the value caps the burst size; all other variants
     * play once.
     */
    private val variantDelays: Map<Int, Int> = mapOf(3 to 4, 4 to 4, 5 to 2, 10 to 4)

    private fun scheduleTimer(variant: Int, delay: Long) {
        timer?.let { soundContext.getTimer().removeEvent(it) }
        val timer = DogTimer(delay, this, variant)
        soundContext.getTimer().addEvent(timer)
        this.timer = timer
    }

    private fun playVariant(variant: Int, pan: Float) {
        val name = "core/" + variantSoundName(variant)
        // The volume lands between 0.25 and 0.5.
        val volume = 0.5f * (0.5f * Random.Default.nextFloat() + 0.5f)
        pool.play(name, volume, pan, 0)
    }

    /**
     * Steps through variants 1 to 11 and wraps back to 1, playing at centre pan, independent of
     * the timer chain.
     */
    fun playNext() {
        variant++
        if (variant > maxVariant) {
            variant = 1
        }
        playVariant(variant, 0f)
    }

    fun variantSoundName(variant: Int): String = "dog-" + StringUtil.zeroPad(variant)


    fun scheduleSound() {
        if (repeatsLeft != 0) {
            repeatsLeft--
            scheduleTimer(currentVariant, repeatDelay)
            return
        }
        val delay = (60000 * Random.Default.nextFloat()).toLong()
        val variant = RandomUtils.randomIntIn(1, maxVariant)
        currentVariant = variant
        pan = RandomUtils.interpolate(-1f, 1f)
        repeatsLeft = 0
        repeatDelay = 0
        var c = 0
        c = variantDelays[variant] ?: 0
        if (c != 0) {
            // For variant 3 (cap 4), repeatsLeft is one less than a draw between 2 and 4, so 1 to
            // 3 repeats follow, each after repeatDelay and at the pan chosen above.
            repeatsLeft = RandomUtils.randomIntIn(2, c, RandomUtils.nextGaussian()) - 1
            repeatDelay = (RandomUtils.lerp(0.2f, 0.7f, RandomUtils.nextGaussian()) * 1000).toLong()
        }
        scheduleTimer(variant, delay)
    }

    fun update() {
        if (timer != null) return
        scheduleSound()
    }

    private class DogTimer(
        time: Long, private val controller: DogSoundController, private val variant: Int
    ) : TimedAction(time) {

        override fun run(isCancelled: Boolean) {
            controller.timer = null
            if (isCancelled) return
            controller.playVariant(variant, controller.pan)
            controller.scheduleSound()
        }
    }
}
