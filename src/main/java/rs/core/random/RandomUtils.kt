/*
 * Random helpers built on kotlin.random.Random: index and element picks, uniform floats, ints and
 * longs, a bounded normal sample, power-law and weighted picks, and a time-slot seed. The many
 * one-line aliases forward to a few cores, such as randomFloat, randomIntIn, interpolateLong,
 * randomFloatIn and requireRandomElement. Int and long range helpers include both ends, and float
 * helpers exclude the upper end when no ratio is given.
 */
package rs.core.random

import rs.core.FloatRange
import rs.core.Range
import rs.core.severe
import rs.core.time.TimeUtil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

object RandomUtils {

    @JvmStatic
    fun minuteIntervalSeed(mil: Long, interval: Float): Float {
        // Takes the remainder of mil by TimeUtil.DAY in minutes, groups it into slots of interval
        // minutes and divides the slot number by 1440, so every time in one slot gives the same
        // seed; e.g. 630.5 minutes with interval 15 gives slot 42 and a seed of 42/1440, about
        // 0.029. A negative mil gives a negative seed and the warning.
        val time: Float = (mil % TimeUtil.DAY).toFloat()
        val seed = (floor((time / 60000L).toDouble() / interval) / 1440.0f)
            .toFloat()
        if (seed < 0 || seed > 1) severe("getMinuteIntervalSeed(), unexpected seed value, seed = $seed")
        return seed
    }

    @JvmStatic
    public fun randomIndex(values: Array<*>): Int { return (Random.nextFloat() * values.size).toInt() }

    /** Random value in [0, 1) with a normal distribution around 0.5. */
    @JvmStatic
    fun nextGaussian(): Float {
        // Marsaglia polar method: a point in the unit disc, excluding the centre, gives a standard
        // normal m; scaling it by 1/6 and shifting it by 0.5 gives a standard deviation of 1/6,
        // and draws beyond three deviations, outside [0, 1), are redrawn.
        while (true) {
            val x = Random.nextFloat() * 2 - 1f
            val y = Random.nextFloat() * 2 - 1f
            val s = x * x + y * y
            if(s == 0f || s > 1f) continue

            val m = sqrt(-2f * ln(s) / s) * x
            val v = (m / 6f) + 0.5f
            if(v < 0 || v >= 1f) continue
            return v
        }
    }

    private fun indexOfRandom(values: IntArray): Int {
        return floor((Random.nextFloat() * values.size)).toInt()
    }

    @JvmStatic
    fun randomElement(values: IntArray): Int {
        return values[indexOfRandom(values)]
    }

    @JvmStatic
    fun randomIndexOf(list: List<*>): Int {
        return floor((Random.nextFloat() * list.size)).toInt()
    }

    @JvmStatic
    fun interpolate(start: Float, end: Float, ratio: Float = Float.NaN): Float {
        return start + (if(ratio.isNaN()) Random.nextFloat() else ratio) * (end - start)
    }

    fun interpolateLong(start: Long, end: Long, ratio: Float = Float.NaN): Long {
        // Widens the end by one before flooring so that end itself can come out; e.g. start 2 and
        // end 4 spread over [2, 5), and a ratio of 0.5 gives floor(3.5) = 3.
        return floor(interpolate(start.toFloat(), end + 1.toFloat(), ratio)).toLong()
    }

    @JvmStatic
    fun randomIntIn(start: Int, end: Int, ratio: Float = Float.NaN): Int {
        return floor(interpolate(start.toFloat(), end + 1.toFloat(), ratio)).toInt()
    }

    @JvmStatic
    fun randomIntRangeIn(range: Range): Int {
        return interpolateLong(range.start.toLong(), range.end.toLong()).toInt()
    }

    @JvmStatic
    fun randomLongIn(range: FloatRange): Long {
        return interpolateLong(range.start.toLong(), range.end.toLong())
    }

    @JvmStatic
    fun randomFloatIn(range: FloatRange, ratio: Float = Float.NaN): Float {
        return range.start + (if(ratio.isNaN()) Random.nextFloat() else ratio) * (range.end - range.start)
    }

    /** Random value within the range with a density proportional to value^exponent (uniform by default). */
    @JvmStatic
    fun randomPowerFloat(range: FloatRange, exponent: Float = 0f): Float {
        // Inverse transform: raises both bounds to exponent + 1, picks uniformly between them and
        // takes the root; e.g. exponent 1 on 0 to 1 turns a draw of 0.25 into 0.5.
        val value = Random.nextFloat()
        val power = exponent + 1
        val low = range.start.pow(power)
        return (low + (range.end.pow(power) - low) * value).pow(1 / power)
    }

    /**
     * Weights each range by its width and returns the first range whose running width sum exceeds
     * the pick; e.g. ranges 0..1 and 5..8 total 4, so a pick of 2 lands in 5..8. Returns null for
     * an empty array or when all widths are zero.
     */
    fun randomWeightedRange(ranges: Array<FloatRange>): FloatRange? {
        var curWeight = 0f
        val random = Random.nextFloat()
        var totalWeight = 0f

        for(range in ranges) {
            totalWeight += range.end - range.start
        }

        val pick = random * totalWeight
        for(range in ranges) {
            curWeight += range.end - range.start
            if(curWeight > pick) return range
        }

        return null
    }

    fun lerp(start: Float, end: Float, ratio: Float = Float.NaN): Float {
        return interpolate(start, end, ratio)
    }


    /**
     * A totalWeight from the caller skips the summing pass and should equal the sum of the
     * weights. Subtracting weights until pick reaches zero or below selects i with chance
     * weights[i] / total. The final return covers rounding leftovers, and it gives -1 for an empty
     * array.
     */
    @JvmStatic
    fun weightedIndex(weights: FloatArray, totalWeight: Float = Float.NaN): Int {
        var pick: Float
        var weight: Float
        var _totalWeight = totalWeight
        if(totalWeight.isNaN()) {
            _totalWeight = 0f
            for(i in weights.indices) {
                weight = weights[i]
                _totalWeight += weight
            }
        }

        pick = Random.nextFloat() * _totalWeight
        for(i in weights.indices) {
            weight = weights[i]
            pick -= weight
            if(pick <= 0) {
                return i
            }
        }

        return weights.size - 1
    }

    @JvmStatic
    public fun <T> randomElementOrNull(options: Array<T>): T? {
        return if(options.isEmpty()) {
            null
        } else {
            val index = randomIndex(options)
            options[index]
        }
    }

    @JvmStatic
    public fun <T> requireRandomElement(options: Array<T>): T & Any {
        return checkNotNull(randomElementOrNull(options))
    }

    /**
     * Like the array form, throws IllegalStateException when the pick is null; an empty list
     * yields index 0, which getOrNull turns into null.
     */
    @JvmStatic
    public fun <T> requireRandomElement(options: List<T>): T & Any = checkNotNull(options.getOrNull(randomIndexOf(options)))

    @JvmStatic public fun <T> randomRequiredElement(options: Array<T>): T & Any = requireRandomElement(options)
    @JvmStatic public fun <T> randomElement(options: Array<T>): T & Any = requireRandomElement(options)
    @JvmStatic public fun <T> randomElement(options: List<T>): T & Any = requireRandomElement(options)
    @JvmStatic public fun <T> pick(options: Array<T>): T & Any = requireRandomElement(options)
    @JvmStatic public fun <T> rand(options: Array<T>): T & Any = requireRandomElement(options)
    @JvmStatic public fun randomIntElement(values: IntArray): Int = randomElement(values)

    /** Uniform in [min, max). */
    @JvmStatic public fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)
    @JvmStatic public fun randomFloatBetween(min: Float, max: Float) = randomFloat(min, max)
    @JvmStatic public fun randomFloatRange(min: Float, max: Float) = randomFloat(min, max)
    @JvmStatic public fun randomBetween(min: Float, max: Float) = randomFloat(min, max)
    @JvmStatic public fun randomSpread(min: Float, max: Float) = randomFloat(min, max)
    @JvmStatic public fun between(min: Float, max: Float) = randomFloat(min, max)
    @JvmStatic public fun range(min: Float, max: Float) = randomFloat(min, max)
    @JvmStatic public fun nextFloat(min: Float, max: Float) = randomFloat(min, max)

    @JvmStatic public fun randomFloat(range: FloatRange): Float = randomFloatIn(range)
    @JvmStatic public fun getFloat(range: FloatRange) = randomFloatIn(range)
    @JvmStatic public fun inRange(range: FloatRange) = randomFloatIn(range)
    @JvmStatic public fun randomIn(range: FloatRange) = randomFloatIn(range)
    @JvmStatic public fun randomInRange(range: FloatRange) = randomFloatIn(range)

    /** Uniform from min to max, both included. */
    @JvmStatic public fun randomInt(min: Int, max: Int): Int = randomIntIn(min, max)
    @JvmStatic public fun randomFromIntRange(min: Int, max: Int) = randomIntIn(min, max)

    /** Uniform from min to max, both included. */
    @JvmStatic public fun randomLong(min: Long, max: Long): Long = interpolateLong(min, max)
    @JvmStatic public fun randomLongBetween(min: Long, max: Long) = randomLong(min, max)
    @JvmStatic public fun randomDelay(min: Long, max: Long) = randomLong(min, max)
    @JvmStatic public fun nextLong(min: Long, max: Long) = randomLong(min, max)
    @JvmStatic public fun nextLong(range: FloatRange) = randomLongIn(range)

    @JvmStatic
    public fun randomListElement(list: MutableList<Any?>): Any? {
        val index = randomIndexOf(list)
        return list[index]
    }

    public fun requireRandomWeighted(vararg options: Pair<Number, Any?>) = runRandomWeighted(*options)

    /** The same number in [0, max) for the same seed. */
    @JvmStatic
    public fun seededFloat(seed: Long, max: Float): Float = Random(seed).nextFloat() * max

    /** Picks one of the weighted options and invokes it. */
    public fun runRandomWeighted(vararg options: Pair<Number, Any?>) {
        // Each option's second value must be a function taking no arguments, or the cast fails; an
        // empty option list fails the check in WeightedRandom.next.
        val random = WeightedRandom(*options)
        val f = random.next()
        (f as () -> Any?)()
    }

    /** Takes a random non-null string from the list and replaces it with null. */
    fun takeRandomString(list: MutableList<String?>): String? {
        // Walks forward from a random start, wrapping at the end, until it meets a non-null entry,
        // taking at most list.size steps, so an all-null list returns null. E.g. [null, "a", null]
        // starting at 2 wraps to 0, then stops at 1 and returns "a".
        var index = randomIndexOf(list)
        var übercool = list[index]
        repeat(list.size) {
            if(übercool == null) {
                ++index
                index %= list.size
                übercool = list[index]
            }
        }
        list[index] = null
        return übercool
    }
}
