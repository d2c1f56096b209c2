/*
 * Bundles what analytics code needs (sandbox mode and active purchase lookups, SDK info, user
 * data, the sender and an Android Context) into one holder passed through the constructor.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

import android.content.Context
import ru.rustore.sdk.pay.internal.purchase.active.domain.GetActivePurchaseUseCase
import ru.rustore.sdk.pay.internal.sandbox.domain.GetSandboxModeUseCase
import ru.rustore.sdk.pay.internal.sdkinfo.data.SdkInfoRepository
import ru.rustore.sdk.pay.internal.user.data.UserRepository

/**
 * Every field is a public read-only reference, and the holder does no work itself.
 */
internal class AnalyticsDependencies(
    val getSandboxModeUseCase: GetSandboxModeUseCase,
    val getActivePurchaseUseCase: GetActivePurchaseUseCase,
    val sdkInfoRepository: SdkInfoRepository,
    val analyticsSender: AnalyticsSender,
    val userRepository: UserRepository,
    val context: Context,
)
