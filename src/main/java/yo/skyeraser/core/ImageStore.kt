package yo.skyeraser.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Keeps bitmaps as PNG files in the app's cache under a key, so an edited mask outlives the
 * activity that held it.
 */
class ImageStore private constructor(context: Context) {
    private val dir = File(context.cacheDir, "image_store")

    fun put(key: String, bitmap: Bitmap?) {
        val file = File(dir, "$key.png")
        if (bitmap == null) {
            file.delete()
            return
        }
        dir.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun loadBitmap(key: String): Bitmap? {
        val file = File(dir, "$key.png")
        return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    companion object {
        private var instance: ImageStore? = null

        @JvmStatic
        fun getInstance(context: Context): ImageStore =
            instance ?: ImageStore(context.applicationContext).also { instance = it }
    }
}
