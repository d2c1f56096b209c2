package yo.lib.mp.model.landscape.eggHunt

import rs.core.event.FunctionSignal
import kotlin.random.Random

/**
 * One hidden egg of the hunt, by its number. Its colours are rolled when it is made: a palette
 * colour, about one in ten a fixed gold, and about one in ten a white shell with coloured spots.
 */
class Egg(val id: Int) {
    @JvmField
    val onChange = FunctionSignal<Any?>()

    val color: Int
    val spotColor: Int
    val spotsVisible = true

    var isFound = false
        set(value) {
            if (field == value) return
            field = value
            onChange.fire(this)
        }

    init {
        var c = COLORS[Random.nextInt(COLORS.size)]
        if (Random.nextDouble() < 0.1) c = 0xDFC200
        if (Random.nextDouble() < 0.1) {
            spotColor = c
            color = 0xFFFFFF
        } else {
            spotColor = 0xEEEEEE
            color = c
        }
    }

    private companion object {
        val COLORS = intArrayOf(0x4E9AC6, 0x5674E3, 0x9F6BA4, 0x73B56A, 0x53984F, 0xFF8468, 0xBB5752, 0xCA8FB4)
    }
}
