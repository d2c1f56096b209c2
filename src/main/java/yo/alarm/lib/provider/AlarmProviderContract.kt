package yo.alarm.lib.provider

import android.net.Uri

/**
 * The authority of the alarm provider, which differs between builds; the host sets it at start.
 */
object AlarmProviderContract {
    private var authority: String? = null

    @JvmStatic
    fun setAuthority(value: String) {
        authority = value
    }

    fun tableUri(table: String): Uri {
        val value = checkNotNull(authority) { "AlarmProviderContract.setAuthority() not called" }
        return Uri.parse("content://$value/$table")
    }
}
