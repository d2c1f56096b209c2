/*
 * Picks one of the given values with a chance proportional to its numeric weight. The total weight
 * is summed on first use and cached; entries change only in init, so the cache stays valid.
 */
package rs.core.random

import kotlin.random.Random

class WeightedRandom(vararg items: Pair<Number, Any?>) {
    private var ready = true
    private val entries: MutableList<Pair<Number, Any?>> = mutableListOf()

    init {
        entries.addAll(items)
    }

    private fun pickIndex(): Int {
        var pick: Float
        var curWeight: Float
        // Subtracts weights until pick reaches zero or below; e.g. weights 1 and 3 with pick 2.5
        // leave 1.5, then -1.5, giving index 1.
        pick = Random.nextFloat() * getTotalWeight()

        entries.indices.forEach {
            curWeight = entries[it].first.toFloat()
            pick -= curWeight
            if (pick <= 0) {
                return it
            }
        }
        return entries.size - 1
    }

    private var totalWeight = Float.NaN
    fun getTotalWeight(): Float {
        if (totalWeight.isNaN()) {
            var sum = 0.0
            for (entry in entries) {
                sum += entry.first.toFloat()
            }
            totalWeight = sum.toFloat()
        }
        return totalWeight
    }

    fun next(): Any? {
        check(entries.isNotEmpty())
        val index = pickIndex()
        return entries[index].second
    }

    fun nextOrNull(): Any? {
        return if(entries.isEmpty()) null else next()
    }
}
