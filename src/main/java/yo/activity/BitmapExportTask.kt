/*
 * Captures the GL window's current frame as a bitmap, saves it as a JPEG and exposes the result as
 * a shareable URL through UrlTask. doStart posts the capture to the GL thread. There,
 * captureAndSchedule reads the pixels and posts onBitmapReady to the main thread. On the main
 * thread, saveBitmap writes the file, builds the URL and ends the task with done() or
 * errorFinish(). Cancellation is checked before the pixel read, after it and again on the main
 * thread, so a cancelled task stops at whichever step it has reached.
 */
package yo.activity

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import rs.core.App
import rs.core.Platform
import rs.core.Reporter
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.severe
import rs.lib.android.bitmap.BitmapUtil
import yo.lib.mp.window.UrlTask
import yo.lib.mp.window.YoWindow

class BitmapExportTask(
    private val window: YoWindow,
    private val path: String,
    private val captureMode: Int,
    private val beforeCapture: (() -> Unit)?
) : UrlTask() {

    private fun captureAndSchedule() {
        if (isCancelled()) return
        val bitmap = renderBitmap()
        App.getMainThreadController().post {
            onBitmapReady(bitmap)
        }
    }

    private fun onBitmapReady(bitmap: Bitmap?) {
        if (isCancelled()) return
        val nonNull = bitmap ?: throw IllegalStateException("Required value was null.")
        saveBitmap(nonNull)
    }

    private fun saveBitmap(bitmap: Bitmap) {
        val context = Platform.getContext()
        val destination = if (path.startsWith("cache://")) {
            val relative = path.removePrefix("cache://")
            val oldCacheDir = context.externalCacheDir ?: context.cacheDir ?: throw IllegalStateException("Required value was null.")
            File(context.cacheDir.toString() + "/" + relative)
        } else {
            File(path)
        }

        if (destination.exists()) {
            destination.delete()
        }

        try {
            p("exporting bitmap to " + destination.absolutePath)
            writeJpeg(bitmap, Bitmap.CompressFormat.JPEG, 100, destination.absolutePath)
        } catch (t: Exception) {
            // A write failure is logged and the task finishes with an error.
            severe("file save error...\n" + t)
            // The bitmap is recycled on the failure path as well, so its pixel memory is freed
            // however the write ends. It must not be used after this point.
            bitmap.recycle()
            this.errorFinish(RsError("error", LocalizedStrings.translate("Error")))
            return
        }

        bitmap.recycle()

        if (this.isFinished2) {
            val file = File(destination.absolutePath)
            val url: String
            if (Build.VERSION.SDK_INT < 24) {
                url = Uri.fromFile(file).toString()
            } else {
                try {
                    url = FileProvider.getUriForFile(context, "yo.free.fileprovider", file).toString()
                } catch (e: IllegalArgumentException) {
                    val details = String.format("file=%s,exists=%b,isFile=%b", file.absolutePath, file.exists(), file.isFile)
                    Reporter.reportError("Unable to share screenshot", details)
                    this.errorFinish(RsError("error", LocalizedStrings.translate("Error")))
                    return
                }
            }
            setUrl(url)
        }

        this.done()
    }

    @Throws(IOException::class)
    private fun writeJpeg(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, path: String) {
        val out = FileOutputStream(path)
        // The stream is closed in finally even when compress or flush throws, and the exception
        // then reaches the catch in saveBitmap.
        try {
            bitmap.compress(format, quality, out)
            out.flush()
        } finally {
            out.close()
        }
    }

    private fun renderBitmap(): Bitmap? {
        // Runs on the GL thread just before the pixels are read.
        this.beforeCapture?.invoke()

        val glView = window.glView
        if (this.isCancelled()) return null

        val size = glView.renderer
        val width = size.width
        val height = size.height
        // With captureMode 2 the read height equals the width, so a 1080x1920 renderer gives a
        // 1080x1080 bitmap. Any other mode reads the full 1080x1920.
        val exportSize = if (captureMode == 2) width else height
        val bitmap = BitmapUtil.readScreenBitmap(0, 0, width, exportSize)

        if (this.isCancelled()) return null

        // Marks the pixels as opaque; the JPEG written later stores no alpha anyway.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    override fun doStart() {
        window.glThreadController.post {
            this.captureAndSchedule()
        }
    }
}
