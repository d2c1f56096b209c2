package yo.host.billing

import android.content.Context
import rs.lib.android.util.RsAndroidError
import ru.rustore.sdk.billingclient.utils.resolveForBilling
import ru.rustore.sdk.core.exception.RuStoreException

class RustoreError(error: Throwable, message: String?): RsAndroidError(error, message) {

    /**
     * Retryable by default until setRetryable(false) is called.
     */
    private var retryable = true

    override fun isRetryable(): Boolean {
        return retryable;
    }

    fun setRetryable(value: Boolean) {
        this.retryable = value;
    }

    /**
     * Looks for a RuStoreException as the direct cause or one level deeper and resolves it for
     * billing.
     * If neither matches, nothing is shown.
     */
    override fun showError(context: Context) {
        val cause = this.cause
        if (cause is RuStoreException) {
            cause.resolveForBilling(context)
        } else {
            val innerCause = cause?.cause
            if (innerCause is RuStoreException) {
                innerCause.resolveForBilling(context)
            }
        }
    }
}
