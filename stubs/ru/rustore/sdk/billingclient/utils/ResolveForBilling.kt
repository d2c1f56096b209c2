// Stand-in for the RuStore billing client (not the library). There is no store to send the user
// to, so an error has nothing to resolve it.
package ru.rustore.sdk.billingclient.utils

import android.content.Context
import ru.rustore.sdk.core.exception.RuStoreException

fun RuStoreException.resolveForBilling(context: Context) {
}
