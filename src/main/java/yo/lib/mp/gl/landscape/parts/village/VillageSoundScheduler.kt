/*
 * Plays random farm-animal sounds one after another on the sound context's timer. update takes a
 * maximum gap from the latitude and, when that gap changes, cancels any pending task and starts a
 * new chain. Each task plays its sound with random pan and volume and then schedules the next, so
 * one task is pending at a time. Which animal is heard depends on latitude and daytime.
 */
package yo.lib.mp.gl.landscape.parts.village

import kotlin.random.Random
import rs.core.random.WeightedRandom
import rs.core.random.randomFloat
import rs.core.random.requireRandomElement
import rs.core.time.TimedAction
import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

class VillageSoundScheduler(soundContext: SoundContext) : BaseSoundController(soundContext) {
    private var pendingTask: TimedAction? = null
    private var lastSilent = false
    private var lastDistance = Float.NaN

    fun update() {
        // The gap is in seconds: 200 south of the equator, 20 elsewhere.
        val distance = if (soundContext.latitude < 0) 200f else 20f
        // On the first call lastDistance is NaN, which equals nothing, so a chain always starts.
        if (lastDistance == distance) {
            return
        }

        lastDistance = distance
        pendingTask?.let(soundContext.getTimer()::removeEvent)
        if (!distance.isNaN()) {
            scheduleSound()
        }
    }

    private fun scheduleSound() {
        // Random volume factor from 0.4 up to just under 1.0.
        val volumeFactor = kotlin.random.Random.nextFloat() * 0.6f + 0.4f

        val lat = soundContext.latitude
        // Rooster weight: 2 by day at latitudes between 0 and 5, 0 at or below 0, otherwise 0.2.
        // If picks are proportional to weight, at latitude 3 by day the weights are 0.5, 0.2, 2
        // and 0.1, so the rooster gets 2 of 2.8, about 71%.
        val roosterProbability = when {
            soundContext.isDay && lat > 0 && lat < 5 -> 2f
            lat <= 0 -> 0f
            else -> 0.2f
        }

        // SoundChoice is a plain class, so == below is true only for this very object.
        val henChoice = SoundChoice(VillageAmbience.henSounds.requireRandomElement())
        // After a short-gap hen, the next sound is another hen.
        val soundChoice = if (lastSilent) {
            henChoice
        } else {
            val choices = listOf(
                (if (lat > 0) 0.5f else 0f) to henChoice,
                0.2f to SoundChoice(VillageAmbience.mooSounds.requireRandomElement()),
                roosterProbability to SoundChoice(VillageAmbience.roosterSounds.requireRandomElement(), volume = 0.1f),
                (if (lat > 0) 0.1f else 0f) to SoundChoice(VillageAmbience.goatSound),
            )
            WeightedRandom(*choices.toTypedArray()).next() as SoundChoice
        }
        // after a hen sound, a second hen sound follows shortly in half of the cases
        val silent = soundChoice == henChoice && Random.nextFloat() < 0.5f
        lastSilent = silent
        // A short gap is up to 1000 ms; otherwise up to lastDistance seconds, e.g. 20 gives 0 to
        // 20000 ms.
        val delay = (1000 * (if (silent) 1f else lastDistance) * Random.nextFloat()).toLong()
        pendingTask = ScheduledSoundTask(delay, soundChoice, volumeFactor).also {
            soundContext.getTimer().addEvent(it)
        }
    }

    private inner class ScheduledSoundTask(
        delay: Long,
        private val soundChoice: SoundChoice,
        private val volumeFactor: Float,
    ) : TimedAction(delay) {

        override fun run(isCancelled: Boolean) {
            // Cleared first so a later update does not try to remove a task that has already run.
            pendingTask = null
            if (isCancelled) {
                return
            }

            val relativePan = randomFloat(-1f, 1f)
            // Rooster sounds are quieter: 0.1 times the factor, e.g. 0.07 at factor 0.7. Pan is
            // random from -1 to 1.
            pool.play(soundChoice.soundName, soundChoice.volume * volumeFactor, relativePan, 0)
            scheduleSound()
        }
    }

    class SoundChoice(val soundName: String, val volume: Float = 1f)
}
