// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
// Events go to the sender's client; this tree has no analytics client of the SDK's, so whoever
// makes a sender gives it one.
package ru.rustore.sdk.pay.internal.presentation.analytics

import android.content.Context
import ru.rustore.sdk.pay.internal.payment.method.domain.PaymentMethod
import ru.rustore.sdk.pay.internal.user.data.UserDataProvider
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId

fun interface AnalyticsClient {
    fun send(context: Context, packageName: String, eventName: String, params: Map<String, String>)
}

class AnalyticsSender(val analytics: AnalyticsClient, val context: Context) {
    fun sendEvent(eventName: String, params: Map<String, String>) {
        SendAnalyticsAction(this, eventName, params).invoke()
    }
}

interface AnalyticsSenderHolder {
    val analyticsSender: AnalyticsSender
}

fun interface MetricsSink {
    fun send(eventName: String, params: Map<String, String>)
}

class MetricsSender(val sender: MetricsSink)

/** Adds no parameters of its own to the events it logs. */
internal class PaySheetAnalytics(
    override val analyticsSender: AnalyticsSender,
    val userDataProvider: UserDataProvider,
) : AnalyticsSenderHolder {
    fun commonParams(): Map<String, String> = emptyMap()

    fun logEvent(eventName: String, params: Map<String, String>) {
        analyticsSender.sendEvent(eventName, params)
    }
}

internal class AnalyticsProductType(val analyticsValue: String)

internal class AnalyticsType(val title: String)

internal fun ProductType.toAnalyticsProductType() = AnalyticsProductType(value)

internal fun ProductType.toAnalyticsType() = AnalyticsType(value)

internal object AnalyticsProductTypeMapper {
    /** A payment method carries no product type. */
    fun map(method: PaymentMethod): AnalyticsProductType? = null

    fun map(productType: ProductType?): AnalyticsProductType? = productType?.toAnalyticsProductType()
}

internal class AnalyticsScreenParams(val productType: AnalyticsProductType, val invoiceId: InvoiceId)

internal class PurchaseAnalyticsEvent(
    val productType: AnalyticsProductType?,
    val invoiceId: InvoiceId,
    val purchaseId: PurchaseId,
)

/** The given params win over the incoming ones. */
internal class MergeParamsMapper(private val params: Map<String, String>) : (Map<String, String>) -> Map<String, String> {
    override fun invoke(incoming: Map<String, String>): Map<String, String> = incoming + params
}

internal fun Throwable.errorType(): String = javaClass.simpleName
