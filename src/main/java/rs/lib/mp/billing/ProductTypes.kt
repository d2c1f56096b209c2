/*
 * Holds the two product-type string constants, subscription and in-app.
 */
package rs.lib.mp.billing

abstract class ProductTypes {
    companion object {

        const val SUBS = "subs"
        const val INAPP = "inapp"

    }
}
