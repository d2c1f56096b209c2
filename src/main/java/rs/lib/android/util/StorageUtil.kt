package rs.lib.android.util

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

object StorageUtil {
    /** The storage access framework's root of the primary shared storage volume. */
    @JvmStatic
    fun getPrimaryRootUri(context: Context): Uri =
        DocumentsContract.buildRootUri("com.android.externalstorage.documents", "primary")
}
