/*
 * Plays a bird's call at random intervals. reset draws a wait from the range for the bird's type,
 * and update counts it down in scaled time. When the wait runs out, playSound picks the sound,
 * sets its level from height and its position from x, then draws the next wait.
 */
package yo.lib.mp.gl.landscape.parts.birds

import rs.core.CoreConfig
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom

class BirdSound(bird: Bird) {

    private val bird: Bird
    private var currentRange = defaultRange
    /**
     * NaN until reset runs, which keeps update silent before the bird has a path.
     */
    private var timeUntilSound = Float.NaN

    init {
        this.bird = bird
    }

    private fun playSound() {
        val soundName = if (bird.type == "seagull") soundPicker.next() as String else "crow-01"
        val nest = bird.nest
        val position = bird.position
        val maxHeight = nest.getHeight2()
        val height = position.z - 0
        // Volume rises linearly with height, from 0.2 at z 0 to 1 at height2, and is scaled by 0.3
        // at play, giving 0.06 to 0.3.
        val volume = height * 0.8f / (maxHeight - 0) + 0.2f
        // Maps body x to -1 at the left edge, 0 at the centre and 1 at the right edge.
        val xn = bird.body.x / nest.getWidth() * 2 - 1
        nest.getSound()?.play("core/" + soundName, volume * .3f, xn, 0);
        resetTimer()
    }

    private fun resetTimer() {
        // Wait in whole ms from the current range: up to 120 s by default, up to 48 s for
        // seagulls.
        timeUntilSound = RandomUtils.randomInRange(currentRange).toLong().toFloat()
    }

    fun stop() {
    }

    fun reset() {
        currentRange = defaultRange
        if (bird.type == "seagull") {
            currentRange = seagullRange
        }
        resetTimer()
    }

    fun update(ms: Long) {
        if (timeUntilSound.isNaN()) return
        val timeFactor = CoreConfig.timeFactor;
        timeUntilSound -= ms / timeFactor;
        if (timeUntilSound <= 0) {
            playSound();
        }
    }

    companion object {
        /**
         * Weights sum to 23, so seagull3, seagull5 and seagull6 each come up 6 times in 23, and
         * the others once in 23.
         */
        private val soundPicker =
            WeightedRandom(
                *arrayOf(
                    Pair(1f, "seagull1.ogg"),
                    Pair(1f, "seagull2.ogg"),
                    Pair(6f, "seagull3.ogg"),
                    Pair(1f, "seagull4.ogg"),
                    Pair(6f, "seagull5.ogg"),
                    Pair(6f, "seagull6.ogg"),
                    Pair(1f, "seagull7.ogg"),
                    Pair(1f, "seagull8.ogg")
                )
            )

        private val defaultRange = FloatRange(0f, 120000f)
        private val seagullRange = FloatRange(0f, 48000f)
    }
}
