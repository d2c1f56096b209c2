/*
 * Turns a Bitmap into an InputStream by encoding it as PNG into memory and serving the bytes. A
 * failed compress is reported to CrashReporter, and that failure and any other exception produce
 * null. The bitmap is recycled after a successful encode, so an instance yields a stream at most
 * once.
 */
package yo.lib.util.stream

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import rs.core.service.CrashReporter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class BitmapStreamSource(private val bitmap: Bitmap) : StreamSource() {

    override fun openStream(): InputStream? {
        try {
            val optionsAndroid = BitmapFactory.Options()
            optionsAndroid.inMutable = true
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.flush()
            if (!success) {
                CrashReporter.reportException(IllegalStateException("Failed to compress mask bitmap"))
                throw IOException("Failed to compress mask bitmap")
            }
            // After recycling, a second openStream call fails inside compress and returns null
            // through the catch.
            bitmap.recycle()
            val byteArray = stream.toByteArray()
            stream.close()
            return ByteArrayInputStream(byteArray)
        } catch (e: Exception) {
            return null
        }
    }

}
