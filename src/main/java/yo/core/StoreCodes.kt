package yo.core

/**
 * Short store codes for bug reports.
 */
object StoreCodes {
    @JvmStatic
    fun toCode(store: StoreType): String = store.name.lowercase()
}
