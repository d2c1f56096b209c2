/*
 * Keeps grandpa's mood as a single float and turns it into the values other code reads: a stage
 * from 0 to 3 with thresholds at 0.1, 0.5 and 0.9, an activity level, warmth and scale factors, a
 * mood type, and a hat chosen by temperature. updateMood sets the mood from the current weather,
 * decreaseMood and setMoodLevel change it directly, and advanceMood lets it decay toward 0.51 over
 * time while refreshing a debug bar. checkStretchDue allows one morning stretch per day by storing
 * a timestamp in the landscape info. All random draws come from one generator seeded with the
 * current time.
 */
package yo.nativeland.village.grandpa.tools

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random

import rs.core.App
import rs.core.CoreConfig
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vec3
import rs.lib.mp.pixi.Quad
import yo.nativeland.village.VillageLandscape

class GrandpaMood(private val landscape: VillageLandscape) {
    companion object

    val village by lazy { landscape.villageArena }

    private val random: Random by lazy { Random(App.currentTimeMs()) }

    private val grandpa by lazy { landscape.villageArena.grandpa }

    /**
     * Found by name anywhere under grandpa; when no such child exists this is null and every
     * indicator update is skipped.
     */
    private val moodIndicator: Quad? by lazy { grandpa.getChildByNameOrNullRecursive("mood_indicator") as Quad? }

    /**
     * Starts at a random value in [0, 1); reading random here creates the lazy generator during
     * construction.
     */
    var mood: Float = random.nextFloat()
        private set

    private var frameCounter: Int = 0

    private var hatOverride: Hat? = null

    /**
     * Looks only at the low bit of frameCounter, so successive calls to retrieveActivityLevel
     * alternate between even and odd.
     */
    private fun isEvenFrame() = (frameCounter and 1) == 0

    enum class Hat {
        NAKED,
        HEADBAND,
        WINTER_HAT
    }

    val hat: Hat
        get() {
            // A non-null override wins over the temperature rule.
            hatOverride?.let {
                return it
            }
            val temperature = landscape.context.weather.temperature.value

            // For example, 20 gives NAKED, 10 gives HEADBAND and 4.9 gives WINTER_HAT.
            return when {
                temperature >= 15 -> Hat.NAKED
                temperature >= 5 -> Hat.HEADBAND
                else -> Hat.WINTER_HAT
            }
        }

    private fun updateMoodIndicator() {
        val map = landscape.requireInfo().customJson
        // The bar shows only in debug, non-test builds, when the landscape's custom JSON sets
        // show_mood_indicator and grandpa.isShown is false; otherwise its parent is hidden.
        if (CoreConfig.isDebug && !CoreConfig.isTest) {
            val visible = JsonUtil.getBoolean(map, "show_mood_indicator", false) && !village.grandpa.isShown
            moodIndicator?.let { indicator ->
                indicator.requireParent().isVisible = visible
                if (visible) {
                    val t = village.grandpa.digTools.mood
                    // The exponent shapes the red/green mix; with t = 0.8 and p = 0.5 the color is
                    // (0.447, 0.894, 0), which already has length 1 before normalizing.
                    val p = if (t > 0.5) 0.5f else 1.2f

                    // Red for low mood, green for high mood
                    val color = Vec3((1 - t).pow(p), t.pow(p), 0.0f)
                    color.normalize()
                    indicator.color = color.toColor()
                    indicator.setWidth(t * 100)
                    // When grandpa is flipped the bar is right-aligned in a 100-unit slot; for t =
                    // 0.3 the width is 30 and x is 70.
                    if (grandpa.scaleX < 0) {
                        indicator.x = 100 - indicator.getWidth()
                    } else {
                        indicator.x = 0f
                    }
                    indicator.frameUpdate(0)
                }
            }
        }
    }

    fun retrieveActivityLevel(): Int {
        // The counter is bumped before the check, so the first call sees an odd frame. At stage 1
        // with mood 0.4, calls return 0, 2, 0, 2 and so on.
        frameCounter++
        return when (retrieveMoodStage()) {
            3 -> 1
            2 -> {
                if (isEvenFrame()) {
                    1
                } else {
                    0
                }
            }

            1 -> {
                if (mood < 0.25f) {
                    2
                } else {
                    if (isEvenFrame()) {
                        2
                    } else {
                        0
                    }
                }
            }

            0 -> 0
            else -> 0
        }
    }

    /** Grandpa runs no script. */
    val isIdle: Boolean
        get() = grandpa.isIdle

    fun retrieveWarmthLevel() = rs.core.MathUtil.interpolate(mood, 0.5f, 0f, 0f, 1f)

    fun retrieveMoodStage(): Int {
        return when {
            // For example, 0.05 gives stage 0, 0.3 gives 1, 0.7 gives 2 and 0.95 gives 3.
            mood < 0.1f -> 0
            mood < 0.5f -> 1
            mood < 0.9f -> 2
            else -> 3
        }
    }

    fun checkStretchDue(): Boolean {
        // Outside play mode no stretch is ever due. A NaN time zone or an unset local time throws
        // instead of returning.
        if (!landscape.isPlay) return false
        val locationInfo = landscape.context.time
        if (locationInfo.getTimeZone().isNaN()) throw IllegalStateException("Check failed.")
        val moment = locationInfo.getLocalTimeMs()
        if (TimeUtil.isUnset(moment)) throw IllegalStateException("Check failed.")
        // Only up to the end of local hour 10. The stored day is compared with today's day from
        // GMT; on a new day the timestamp is overwritten, so the first check that day returns true
        // and later ones return false.
        if (TimeUtil.getHour(moment) <= 10) {
            val gmt = landscape.context.time.getGmt()
            val info = landscape.requireInfo()
            val day = TimeUtil.getDay(info.getTimestamp("grandpa_stretch_timestamp"))
            val today = TimeUtil.getDay(gmt)
            if (day == today) return false
            info.setGmtTimestamp("grandpa_stretch_timestamp")
            return true
        }
        return false
    }

    fun isHot(): Boolean {
        return landscape.context.weather.temperature.value > 27
    }

    fun isNight(): Boolean {
        val hour = TimeUtil.getHour(landscape.context.time.getLocalTimeMs())
        // Night runs from 22:00 to 06:59 local time.
        return hour < 7 || hour >= 22
    }

    fun updateMood() {
        val weather = landscape.context.weather
        val clouds = weather.sky
        val precipitation = clouds.precipitation
        val visibility = weather.visibility.distance
        val amplitude = if (precipitation.isFalling()) precipitation.getIntensityValue() else 0f
        val conditionKey = weather.sky.condition.value

        // Falling rain or other non-snow precipitation with intensity above 0.1 sets the mood in
        // [0.1, 0.4).
        if (precipitation.isFalling() && !precipitation.isSnow() && amplitude > 0.1f) {
            mood = random.nextFloat() * 0.3f + 0.1f
        } else if (!precipitation.isSnow() && clouds.clouds.isOvercast() || !(visibility > 2000f)
            || !(weather.temperature.value <= 38f)
            || !(weather.wind.speed.value <= 12f)
        ) {
            // Mood stays unchanged when visibility is good
            if (visibility <= 2000f) {
                // Maps visibility 0 to 2000 onto mood 0.3 to 0.5; 1000 gives 0.4.
                mood = (visibility / 2000) * 0.2f + .3f
            }
        } else if (amplitude <= 0.1f && (conditionKey == "clear" || conditionKey == "fair")) {
            // Clear or fair sky with little or no precipitation gives a mood in [0.9, 1.0); any
            // other weather falls through to [0.5, 1.0).
            mood = random.nextFloat() * 0.1f + 0.9f
        } else {
            mood = random.nextFloat() * 0.5f + 0.5f
        }

        if (landscape.context.momentEvent.getSeasonId() == "autumn") {
            // Scales the mood by a factor in (0.9, 1.0], so 0.95 ends between 0.855 and 0.95.
            mood *= (1 - 0.1f * random.nextFloat())
        }
    }

    fun decreaseMood(value: Float) {
        // Negative values are treated as 0, so the mood cannot rise here. The result is clamped at
        // 0, so mood 0.2 minus 0.5 gives 0.
        mood -= max(value, 0f)
        if (mood < 0) {
            mood = 0f
        }
    }

    fun retrieveMoodScale() =
        rs.core.MathUtil.interpolate(mood, 0.5f, 1f, 0f, 1f) + rs.core.MathUtil.interpolate(mood, 0.1f, 0f, 0f, 1f)

    /**
     * Relaxes mood exponentially toward 0.51 over the given delta.
     */
    fun advanceMood(delta: Float) {
        // With delta 100 the factor is exp(-1.2) ≈ 0.301, so mood 1.0 becomes about 0.657 and mood
        // 0 becomes about 0.356.
        mood = .51f + (mood - .51f) * exp(-delta * 0.012f)

        updateMoodIndicator()
    }

    /** The wander's AI update with its elapsed [seconds]: the mood relaxes toward its middle (advanceMood). */
    fun update(seconds: Float) = advanceMood(seconds)

    /** While grandpa's mood is at its lowest stage he recovers, and the wander only idles. */
    fun isRunning(): Boolean = retrieveMoodStage() == 0

    /** Grandpa's tap actions since the last reset; the first one plays differently (anyAction). */
    private var actionCount = 0

    fun getActionCount(): Int = actionCount

    fun getMoodLevel(): Float = mood

    /** Sets the mood an action leaves behind, and counts the action. */
    fun setMoodLevel(value: Float) {
        // No clamping is applied, unlike decreaseMood.
        mood = value
        actionCount++
        updateMoodIndicator()
    }

    /** A reset grandpa starts counting his actions again. */
    fun reset() {
        actionCount = 0
    }

    /** 1 for a happy grandpa (mood stage 3), 2 for a sad one (stage 0), 0 otherwise. */
    fun getMoodType(): Int = when (retrieveMoodStage()) {
        3 -> 1
        0 -> 2
        else -> 0
    }

    /** Whether grandpa's morning stretch is due (once a day, see checkStretchDue). */
    val isAvailable: Boolean
        get() = checkStretchDue()
}
