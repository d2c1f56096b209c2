/*
 * Wraps AnalyticsProductTypeMapper.map so a PaymentMethod can be mapped wherever a (PaymentMethod)
 * -> Any? function is expected.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

import ru.rustore.sdk.pay.internal.payment.method.domain.PaymentMethod

internal object MethodToAnalyticsMapper: (PaymentMethod) -> Any? {
    override fun invoke(input: PaymentMethod): Any? {
        return AnalyticsProductTypeMapper.map(method = input)
    }
}
