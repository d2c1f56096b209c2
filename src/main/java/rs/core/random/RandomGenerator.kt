package rs.core.random

import rs.core.severe
import kotlin.math.floor
import kotlin.random.Random

/**
 * Pseudo-random number generator
 */
class RandomGenerator(value: Float) {

    /**
     * Every step takes the seed modulo MAX_VALUE, so nextFloat divides by the same bound to stay
     * within 0..1.
     */
    companion object {
        private const val MAX_VALUE = Int.MAX_VALUE
    }

    private var seed = 0f

    init {
        setSeed(value)
    }

    private fun nextSeed(): Float {
        // Multiplies by 16807 in Double, then takes the remainder by MAX_VALUE. A zero seed would
        // stay zero forever.
        seed = (seed * 16807.0 % MAX_VALUE).toFloat()
        return seed
    }

    /**
     * Generates random value between 0 and 1.
     *
     * @return Random number.
     */
    fun nextFloat(): Float {
        return nextSeed() / MAX_VALUE
    }

    fun nextRandom(): Float { return nextFloat() }

    /**
     * Set random generator seed as positive integer number.
     *
     * @param num: Integer seed value.
     */
    fun setIntSeed(num: Float) {
        var value = num
        if (value < 0 || value > MAX_VALUE.toFloat()) {
            severe("RandomGenerator.setIntSeed(). Unexpected seed value. seed="
                + value + ", seed is assigned random value")
            value = Random.nextFloat()
        }
        // The +1 keeps a scaled seed of 0 from becoming 0, which would make every later value 0.
        seed = value + 1
    }

    /**
     * Set random generator seed float value between 0 and 1.
     *
     * @param num: Float value between 0 and 1.
     */
    fun setSeed(num: Float) {
        var value = num
        // NaN means "no seed given" and picks a random one without logging.
        if(value.isNaN()) value = Random.nextFloat()

        if (value < 0 || value >= 1) {
            severe("RandomGenerator.setSeed(). Unexpected seed value. seed="
                    + value + ", seed instanceof assigned random value")
            value = Random.nextFloat()
        }
        // Scales 0..1 up to the integer range, so setSeed(0.5f) gives a seed of about MAX_VALUE /
        // 2.
        setIntSeed(floor(value * MAX_VALUE).toFloat())
    }
}
