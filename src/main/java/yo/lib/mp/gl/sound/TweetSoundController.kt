/*
 * Schedules random bird tweets on the context's timer queue, with volumeFactor acting both as the
 * on/off switch and as a multiplier on the gap between tweets. update recomputes the factor from
 * the context snapshot and, only when it changes, removes any pending timer and starts a new
 * chain. Each TweetTimer run then plays its tweet and schedules the next.
 */
package yo.lib.mp.gl.sound

import kotlin.random.Random
import rs.core.MathUtil
import rs.core.random.RandomUtils
import rs.core.time.TimeUtil
import rs.core.time.TimedAction
import rs.core.util.StringUtil

class TweetSoundController(soundContext: SoundContext) : BaseSoundController(soundContext) {
    private var timer: TimedAction? = null

    private var volumeFactor = Float.NaN


    companion object {
        private val tweetIndices = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }

    private fun playSound(v: String, c: Int) {
        val name = "core/$v"
        val pan = RandomUtils.interpolate(-1f, 1f)
        val volume = 0.5f * (0.8f * Random.Default.nextFloat() + 0.2f)
        pool.play(name, volume, pan, c)
    }

    private fun scheduleSound() {
        val random = Random.Default
        // 1% of delays are drawn below 20000 regardless of the factor; the rest scale with it, so
        // a factor of 2 gives gaps below 10000.
        val delay = if (random.nextFloat() < 0.01f) (20000 * random.nextFloat()).toLong() else (random.nextFloat() * 5000f * volumeFactor).toLong()
        // 98% of tweets come from tweetIndices; the other 2% pick index 15 with 70% odds when
        // special tweets are allowed, and index 5 otherwise.
        val index = if (random.nextFloat() < 0.98) tweetIndices[RandomUtils.randomIntIn(0, tweetIndices.size - 1)]
        else {
            val location = soundContext.landscapeContext.locationState
            val info = location.getCurrentInfo()
            val time = soundContext.landscapeContext.time.getLocalTimeMs()
            // Without a complete location or a known time the special tweet is always allowed
            val useSpecialTweets = if (info != null && info.isComplete && !TimeUtil.isUndefined(time)) {
                val month = TimeUtil.getMonth(time)
                // Allowed only for month values 2 through 8 inclusive.
                !(month < 2 || month > 8)
            } else true
            if (random.nextFloat() < 0.7 && useSpecialTweets) 15 else 5
        }

        val v = "multi_tweet-" + StringUtil.zeroPad(index)

        // c is the fourth play argument: 30% of tweets other than index 5 get one less than a draw
        // in 2..5, and the 2% lowest draws get one less than a draw in 5..8 instead.
        var c = 0
        if (index != 5) {
            val n = random.nextFloat()
            if (n < 0.3f) {
                c = RandomUtils.randomIntIn(2, 5) - 1
                if (n < 0.02f) {
                    c = RandomUtils.randomIntIn(5, 8) - 1
                }
            }
        }
        val timerEvent = TweetTimer(delay, this, v, c)
        checkNotNull(soundContext.timerQueue).addEvent(timerEvent)
        timer = timerEvent
    }

    fun update() {
        var volumeFactor = Float.NaN
        if (!soundContext.latitude.isNaN()) {
            if (soundContext.latitude > 0) {
                // Sun elevation 0 maps to 10 and elevation 8 maps to 1, so a low sun stretches the
                // gaps; on a linear map, elevation 4 gives 5.5.
                volumeFactor = 1f * MathUtil.interpolate(soundContext.latitude.toFloat(), 0f, 8f, 10f, 1f)
            }
        }
        val precipitationType = soundContext.precipitationType
        if (precipitationType != null) {
            if (precipitationType == "light") {
                volumeFactor *= 2f
            } else {
                volumeFactor = Float.NaN
            }
        }
        if (soundContext.temperature < 0) {
            volumeFactor = Float.NaN
        }
        if (soundContext.humidity > 12) {
            volumeFactor = Float.NaN
        }
        if (!volumeFactor.isNaN()) {
            val season = soundContext.season
            if (season == "winter" || season == "naked") {
                volumeFactor = Float.NaN
            }
        }
        // NaN never equals NaN, so while the controller is silent this check lets every call
        // through, and each call only removes the pending timer again.
        if (this.volumeFactor == volumeFactor) return
        this.volumeFactor = volumeFactor
        timer?.let { checkNotNull(soundContext.timerQueue).removeEvent(it) }
        if (!this.volumeFactor.isNaN()) {
            scheduleSound()
        }
    }

    private class TweetTimer(
        time: Long, private val controller: TweetSoundController, private val tweet: String, private val index: Int
    ) : TimedAction(time) {

        override fun run(isCancelled: Boolean) {
            controller.timer = null
            if (isCancelled) return
            controller.playSound(tweet, index)
            controller.scheduleSound()
        }
    }
}
