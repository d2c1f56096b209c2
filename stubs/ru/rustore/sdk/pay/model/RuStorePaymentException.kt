// Stand-in for the RuStore pay SDK (not the library).
package ru.rustore.sdk.pay.model

import ru.rustore.sdk.core.exception.RuStoreException

open class RuStorePaymentException(message: String?) : RuStoreException(message) {

    class ProductPurchaseCancelled : RuStorePaymentException("Purchase cancelled")

    class RuStorePayClientNotCreated(message: String) : RuStorePaymentException(message)

    class RuStorePayInvalidActivePurchase : RuStorePaymentException("No purchase is active")
}
