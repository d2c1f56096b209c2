package yo.nativeland.shared.town.train

/**
 * The colours passenger wagons are painted in.
 */
object TrainWagonPalette {
    @JvmField
    val wagonColors = intArrayOf(0x7c3131, 0x385675, 0x517840)
}
