/*
 * Hands out indexes from 0 until capacity at random, keeping each picked index out of the pool for
 * the next limit - 1 picks. Each pick moves from pool to recent, and the oldest entries of recent
 * go back to the pool once it reaches the window. The window defaults to capacity, so after the
 * first full pass the pool holds one index at a time and later picks repeat that pass's order.
 */
package rs.core.random

import kotlin.math.floor

/**
 * Pick next random index from pool of indexes
 *
 * @param capacity: Pool size
 * @param limit: Maximum count of picked indexes
 * @param warmup: Limit for initial warm-up phase
 * @param seed Random generator seed value
 */
class IndexPicker(private val capacity: Int, private var limit: Int = -1, private var warmup: Int = -1, seed: Float = Float.NaN) {

    init {
        if ((limit == -1) || (limit > capacity)) {
            limit = capacity
        }

        // Warm-up is kept only when it is wider than limit; e.g. capacity 10, limit 3 and warmup 6
        // make the first six picks distinct.
        if (limit != -1 && warmup <= limit) {
            warmup = -1
        }
    }

    private lateinit var pool: ArrayList<Int>
    private val recent = ArrayList<Int>()

    private var warmingUp = true
    private val random = RandomGenerator(seed)

    init {
        fillPool()
    }

    private fun fillPool() {
        pool = ArrayList(capacity)
        (0 until capacity).mapTo(pool) { it }
    }

    fun next(): Int {
        if (capacity == -1) { return -1 }

        val random = random.nextFloat()
        val poolIndex: Int = floor(random * pool.size).toInt()

        pool[poolIndex].let {
            var limit = this.limit
            if (warmingUp && warmup != -1) {
                limit = minOf(warmup, capacity)
            }

            if (limit != -1) {
                pool.removeAt(poolIndex)
                recent.add(it)
                if (recent.size >= limit) {
                    if (warmingUp) {
                        // Ends warm-up by returning the oldest entries until recent holds limit -
                        // 1.
                        while (recent.size != 0 && (this.limit == -1 || recent.size >= this.limit)) {
                            pool.add(recent.removeAt(0))
                        }
                        warmingUp = false
                    } else {
                        pool.add(recent.removeAt(0))
                    }
                }
            }
            return it
        }
    }
}
