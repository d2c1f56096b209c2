/*
 * Mutable display data for one subscription option of a given period, enabled by default.
 */
package yo.ui.subscription

data class SubscriptionVariant(
    val type: SubscriptionPeriod,
    var isEnabled: Boolean = true,
    var duration: String = "",
    var price: String = "",
    var oldPrice: String = "",
    var summary: String = "",
    var rules: String? = null
)
