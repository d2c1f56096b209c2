package rs.lib.android.billing

typealias IAndroidBillingService = BillingFlow
