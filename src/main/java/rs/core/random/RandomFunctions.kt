/*
 * Forwards RandomUtils under the top-level, extension and holder-object names that callers use,
 * passing each argument straight through; SeededRandom alone keeps its own generator.
 */
package rs.core.random

import rs.core.FloatRange

// RandomUtils as top-level and extension functions, as the callers name them.

fun <T> requireRandomElement(options: Array<T>): T & Any = RandomUtils.requireRandomElement(options)
fun <T> requireRandomElement(options: List<T>): T & Any = RandomUtils.requireRandomElement(options)
/**
 * The extension and the top-level function taking an Array would compile to the same JVM static
 * signature, so JvmName tells them apart; the List pair below is the same.
 */
@JvmName("requireRandomElementOfArray")
fun <T> Array<T>.requireRandomElement(): T & Any = RandomUtils.requireRandomElement(this)
@JvmName("requireRandomElementOfList")
fun <T> List<T>.requireRandomElement(): T & Any = RandomUtils.requireRandomElement(this)

/**
 * Forwards to requireRandomElement, so it behaves exactly as the functions above.
 */
fun <T> randomElement(options: Array<T>): T & Any = RandomUtils.requireRandomElement(options)
fun <T> randomElement(options: List<T>): T & Any = RandomUtils.requireRandomElement(options)
fun randomElement(values: IntArray): Int = RandomUtils.randomElement(values)

fun randomFloat(range: FloatRange): Float = RandomUtils.randomFloatIn(range)
fun randomFloat(min: Float, max: Float): Float = RandomUtils.randomFloat(min, max)
fun FloatRange.randomIn(): Float = RandomUtils.randomFloatIn(this)

fun randomInt(min: Int, max: Int): Int = RandomUtils.randomInt(min, max)

fun FloatArray.weightedIndex(): Int = RandomUtils.weightedIndex(this)

object RandomUtil {
    @JvmStatic fun nextFloat(min: Float, max: Float): Float = RandomUtils.randomFloat(min, max)
    @JvmStatic fun randomIn(range: FloatRange): Float = RandomUtils.randomFloatIn(range)
    @JvmStatic fun <T> randomItem(options: Array<T>): T & Any = RandomUtils.requireRandomElement(options)
}

object RndUtil {
    @JvmStatic fun <T> randomElementOrNull(options: Array<T>): T? = RandomUtils.randomElementOrNull(options)
    /**
     * getOrNull gives null for any index outside the list instead of throwing.
     */
    @JvmStatic fun <T> randomElementOrNull(options: List<T>): T? = options.getOrNull(RandomUtils.randomIndexOf(options))
}

/** Random numbers that repeat for the same seed. */
class SeededRandom(seed: Long) {
    /**
     * Seeded, so two instances made with the same seed return the same sequence of floats, each in
     * [0, 1).
     */
    private val random = kotlin.random.Random(seed)

    fun nextFloat(): Float = random.nextFloat()
}
