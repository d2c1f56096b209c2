package yo.skyeraser.utils

import android.os.Handler
import android.os.Looper

/** Runs work later on the main thread (after the current callback, e.g. onCreate, returns). */
object AppExecutor {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun post(action: Runnable) {
        handler.post(action)
    }
}
