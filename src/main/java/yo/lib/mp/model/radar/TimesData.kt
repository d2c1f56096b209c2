package yo.lib.mp.model.radar

/**
 * The frames one radar image layer offers: times as ISO strings, current the index of the live one.
 */
class TimesData(
    @JvmField val available: List<String>?,
    @JvmField val current: Int
)
