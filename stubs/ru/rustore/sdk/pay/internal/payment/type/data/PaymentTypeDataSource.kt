// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
package ru.rustore.sdk.pay.internal.payment.type.data

import ru.rustore.sdk.pay.internal.payment.type.domain.PaymentType

internal class PaymentTypeDataSource {
    var paymentType: PaymentType = PaymentType.Default
}
