// Stand-in for the RuStore pay SDK (not the library): the identifiers and labels of its model.
package ru.rustore.sdk.pay.model

import java.io.Serializable

data class ProductId(val value: String) : Serializable

data class PurchaseId(val value: String) : Serializable

data class OrderId(val value: String) : Serializable

data class InvoiceId(val value: String) : Serializable

data class DeveloperPayload(val value: String)

data class AppUserEmail(val value: String)

data class AmountLabel(val value: String)

data class Currency(val value: String)

/** In hundredths of the currency unit. */
data class Price(val value: Int)

data class Quantity(val quantity: Int)

data class ProductType(val value: String)

data class PurchaseType(val value: String)

enum class PreferredPurchaseType { ONE_STEP }

enum class UserAuthorizationStatus { AUTHORIZED, UNAUTHORIZED }
