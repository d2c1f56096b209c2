package rs.lib.mp.billing

/** The store names as billing service ids. */
object BillingIds {
    fun rustore(): String = StoreNames.getRuStore()
}
