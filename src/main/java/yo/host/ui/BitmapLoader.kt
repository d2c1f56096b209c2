package yo.host.ui

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import java.io.IOException
import rs.core.log

/**
 * Runs a Picasso request on the calling (background) thread. A request that can't be served, such
 * as an offline request missing from the cache, gives null.
 */
object BitmapLoader {
    fun load(request: RequestCreator): Bitmap? {
        return try {
            request.get()
        } catch (e: IOException) {
            log("BitmapLoader", "load failed: $e")
            null
        }
    }

    fun loadBitmap(request: RequestCreator): Bitmap? = load(request)
}
