/*
 * Opens an InputStream for a Uri chosen by scheme. No scheme or "file" reads uri.path from disk,
 * http and https go through HttpClientFactory, and "content" goes through the ContentResolver.
 * Unsupported schemes and content-access errors surface as IOException. openInputStreamOrNull
 * turns any Throwable into a severe log entry and a null result. The instance method only forwards
 * with the helper's context.
 */
package yo.lib.util.stream

import android.content.Context
import android.net.Uri
import rs.core.d
import rs.core.net.HttpClientFactory
import rs.core.service.CrashReporter
import rs.core.severe
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class InputStreamHelper(private val context: Context) {

    fun openInputStream2(uri: Uri): InputStream? {
        return openInputStream3(context, uri)
    }

    companion object {
        /**
         * The caller owns the returned stream and must close it.
         */
        fun openInputStream3(context: Context, uri: Uri): InputStream? {
            when (uri.scheme) {
                null -> {
                    d("InputStreamHelper", "getInputStream: uri scheme null!!!")
                    return FileInputStream(uri.path)
                }

                "file" -> return FileInputStream(uri.path)
                "http" -> return HttpClientFactory.openInputStream(uri)
                "https" -> return HttpClientFactory.openInputStream(uri)
                "content" -> {
                    try {
                        return context.getContentResolver().openInputStream(uri)
                    } catch (e: SecurityException) {
                        d(
                            "InputStreamHelper",
                            "getInputStream: error opening stream: $e"
                        )
                        e.printStackTrace()
                        throw IOException(e)
                    } catch (e: IllegalStateException) {
                        // The exception is reported, then the same content Uri is retried through
                        // HttpClientFactory.
                        CrashReporter.reportException(e)
                        return HttpClientFactory.openInputStream(uri)
                    } catch (e: IllegalArgumentException) {
                        throw IOException(e)
                    }
                }
            }
            // Every listed scheme returns or throws inside its branch, so only schemes not listed
            // reach this point.
            d("InputStreamHelper", "getInputStream: unsupported scheme " + uri.scheme)
            throw IOException("getInputStream: unsupported scheme " + uri.scheme)
        }

        fun openInputStreamOrNull(context: Context, uri: Uri): InputStream? {
            try {
                return openInputStream3(context, uri)
            } catch (e: Throwable) {
                severe(e)
                return null
            }
        }
    }
}
