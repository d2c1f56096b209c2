/*
 * Bundles what analytics code needs: sandbox-mode lookup, app version name, SDK info, payment
 * operation id, event sender, user data and an Android context.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

import android.content.Context
import ru.rustore.sdk.pay.internal.appversion.data.AppVersionNameRepository
import ru.rustore.sdk.pay.internal.payment.operationid.data.PaymentOperationIdRepository
import ru.rustore.sdk.pay.internal.sandbox.domain.GetSandboxModeUseCase
import ru.rustore.sdk.pay.internal.sdkinfo.data.SdkInfoRepository
import ru.rustore.sdk.pay.internal.user.data.UserRepository

/**
 * Holds no logic. ReceiptSendedLambda reads only analyticsSender from it.
 */
class AnalyticsDependencies2(
    val getSandboxModeUseCase: GetSandboxModeUseCase,
    val appVersionNameRepository: AppVersionNameRepository,
    val sdkInfoRepository: SdkInfoRepository,
    val paymentOperationIdRepository: PaymentOperationIdRepository,
    val analyticsSender: AnalyticsSender,
    val userRepository: UserRepository,
    val context: Context
)
