package yo.lib.mp.model.storage

import android.os.Build

/**
 * Where the app keeps what the user makes: the landscape storage the host sets at start.
 */
object YoStorage {
    @JvmStatic
    lateinit var landscapeStorageAccess: LandscapeStorageAccess

    /**
     * The storage access framework holds the user's files from Android 10 on.
     */
    @JvmStatic
    val isSafAvailable: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
