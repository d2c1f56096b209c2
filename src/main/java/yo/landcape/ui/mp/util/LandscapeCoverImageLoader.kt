/*
 * Loads a landscape's cover photo as a Bitmap, hands it to listeners through coverSignal and
 * reports through loadingState whether a load is under way. loadPhoto picks the route from the
 * landscape id. Remote ids download photo.jpg from the landscape server and then decode the local
 * copy with Picasso. Native ids load a server cover URI through Picasso, sized to the screen.
 * Other ids read photo.jpg from a content URI, a folder or a .yla zip and rotate it. Decoding runs
 * on the IO dispatcher, and results are delivered on Main.
 */
package yo.landcape.ui.mp.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.p
import rs.core.event.EventListeners
import rs.core.event.FunctionSignal
import rs.core.file.FileDownloadClientTask
import rs.core.file.FileUtils
import rs.core.task.TaskEvent
import rs.lib.RsSystemContext
import rs.lib.android.bitmap.BitmapUtil
import rs.lib.android.util.StreamUtils
import rs.lib.coroutines.CoroutineExceptions
import rs.lib.event.ValueEvent
import rs.lib.util.ExifHelper
import rs.lib.util.ScreenUtils
import yo.host.ui.BitmapLoader
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.util.thumbnails.LandscapeThumbnailHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.util.DocumentFileUtil
import yo.lib.util.stream.FileStreamSource
import yo.lib.util.stream.InputStreamHelper
import yo.lib.util.stream.StreamSource
import yo.lib.util.stream.UriStreamSource
import yo.lib.util.stream.ZipContentStreamSource

class LandscapeCoverImageLoader() {
    private val context = RsSystemContext.instance.appContext
    /**
     * Main dispatcher, so loadingState and coverSignal are touched on the main thread; the handler
     * from CoroutineExceptions receives failures thrown in launched jobs.
     */
    private val scope = CoroutineScope(CoroutineExceptions.handler + Dispatchers.Main)
    @JvmField
    val loadingState = ValueEvent(false)
    /**
     * Holds the pending download; startDownload requires it to be null, so a second remote
     * loadPhoto before the first one finishes fails that check.
     */
    private var downloadTask: FileDownloadClientTask? = null
    @JvmField
    val coverSignal = FunctionSignal<Bitmap?>()


    /**
     * Listeners are cleared first so a late result fires into nothing; onFinishSignal is cleared
     * before cancel so cancelling never reaches onDownloadFinished.
     */
    fun dispose() {
        coverSignal.clear()
        downloadTask?.let {
            it.onFinishSignal.clear()
            it.cancel()
            downloadTask = null
        }
        scope.cancel()
        loadingState.clear()
    }

    fun loadPhoto(item: LandscapeItem) {
        p("LandscapeCoverImageLoader", "loadPhoto: ${item.id}")
        loadingState.value = true
        if (LandscapeInfo.isRemote(item.id)) {
            startDownload(item)
        } else if (LandscapeInfo.isNative(item.id)) {
            val displayMetrics = context.resources.displayMetrics
            scope.launch() {
                val dataUrl = getNativeCoverUri(item)
                val bitmap = withContext(Dispatchers.IO) {
                    val picasso = Picasso.get()
                    var x: RequestCreator = picasso.load(Uri.parse(dataUrl))
                    // Resizing with one side 0 keeps the aspect ratio, so a 1080x2400 portrait
                    // screen asks for height 2400 and a landscape screen asks for its width.
                    if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                        x = x.resize(0, displayMetrics.heightPixels)
                    } else {
                        x = x.resize(displayMetrics.widthPixels, 0)
                    }
                    BitmapLoader.loadBitmap(x)
                }
                loadingState.value = false
                coverSignal.fire(bitmap)
            }
        } else {
            // An author landscape without info clears the loading state and fires null.
            if (item.info == null) {
                loadingState.value = false
                coverSignal.fire(null)
                return
            }
            scope.launch() {
                val bitmap = withContext(Dispatchers.IO) {
                    loadAuthorLandscapeCover(item)
                }
                loadingState.value = false
                coverSignal.fire(bitmap)
            }
        }
    }

    private fun startDownload(item: LandscapeItem) {
        // Throws IllegalStateException when a download is still pending.
        check(this.downloadTask == null)

        val task = LandscapeServer.createFileDownloadTask(item.id, "photo.jpg")
        task.onFinishSignal.add(EventListeners.create { onDownloadFinished(task, it) })
        task.start()
        this.downloadTask = task
    }

    /**
     * Runs when the task finishes; clearing downloadTask lets another remote load start, success
     * decodes the local file, and failure fires null.
     */
    private fun onDownloadFinished(
        task: FileDownloadClientTask,
        e: TaskEvent
    ) {
        loadingState.value = false
        downloadTask = null
        if (task.isSuccess()) {
            // A successful task without a localUrl throws here instead of firing a result.
            loadFromUrl(task.localUrl ?: error("Required value was null."))
        } else {
            coverSignal.fire(null)
        }
    }

    private fun loadFromUrl(dataUrl: String) {
        scope.launch() {
            val bitmap = withContext(Dispatchers.IO) {
                val picasso = Picasso.get()
                val x: RequestCreator = picasso.load(dataUrl)
                BitmapLoader.loadBitmap(x)
            }
            coverSignal.fire(bitmap)
        }
    }

    /**
     * Decodes photo.jpg and then applies the manifest's default view rotation, so rotation 90
     * turns a 1000x600 bitmap into 600x1000; the source bitmap is recycled once the rotated copy
     * exists, and missing values count as 0.
     */
    private fun loadAuthorLandscapeCover(item: LandscapeItem): Bitmap? {
        p("LandscapeCoverImageLoader","loadFromAuthorLandscape")
        val bitmap = loadFromUri(item.id)
        if (bitmap == null) return null

        // rotate
        val rotation = item.info?.getManifest()?.getDefaultView()?.manifest?.rotation?.toInt() ?: 0
        return if (rotation != 0) {
            val matrix = android.graphics.Matrix()
            matrix.setRotate(rotation.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            rotatedBitmap
        } else {
            bitmap
        }
    }

    /**
     * Picks how to find photo.jpg from the URI: a content URI naming a directory looks up the
     * child, any other content URI is read as a zip, a path ending in .yla is opened as a ZipFile,
     * and any other path is treated as a folder; missing paths or entries give null.
     */
    private fun loadFromUri(uri: String): Bitmap? {
        if (uri.startsWith("content://")) {
            val documentFile = DocumentFile.fromSingleUri(context, Uri.parse(uri))
            val parsedUri = Uri.parse(uri)
            if (documentFile != null && documentFile.isDirectory) {
                val directory = DocumentFileUtil.findDocumentByUrlString(uri) ?: return null
                val coverDocumentFile = DocumentFileUtil.findChildOrFile(directory, "photo.jpg")
                if (coverDocumentFile != null) {
                    val coverUri = coverDocumentFile.uri
                    return decodeFromStreamProvider(UriStreamSource(context, coverUri))
                }
                return null
            }
            val stream = InputStreamHelper.openInputStreamOrNull(context, parsedUri) ?: return null
            val zipStream = ZipInputStream(stream)

            val bitmap = try {
                decodeFromStreamProvider(ZipContentStreamSource(context, parsedUri, "photo.jpg"))
            } finally {
                zipStream.close()
            }
            return bitmap
        } else {
            // Strips the file scheme so the rest can be used as a filesystem path.
            val path = uri.replace("file://", "")
            if (!File(path).exists()) return null
            if (uri.endsWith(".yla")) {
                val file = ZipFile(path)
                try {
                    val entry: ZipEntry? = file.getEntry("photo.jpg")
                    if (entry != null) {
                        val bitmap = decodeZipEntry(file, entry)
                        return bitmap
                    }
                } finally {
                    file.close()
                }
            } else {
                val photoPath = uri.replace("file://", "") + "/" + "photo.jpg"
                val file = File(photoPath)
                return decodeFromStreamProvider(FileStreamSource(file))
            }
        }
        return null
    }

    @Throws(IOException::class)
    fun decodeFromStreamProvider(streamProvider: StreamSource): Bitmap? {
        // The whole image is read into memory once so it can be decoded twice and scanned for EXIF
        // orientation without reopening the source; a null stream throws.
        val bytes = FileUtils.readBytes(streamProvider.openStream() ?: error("Required value was null."))
        val opt = BitmapFactory.Options()
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        opt.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)

        val size = ScreenUtils.getRealScreenSize(RsSystemContext.instance.appContext)
        val screenWidth = size[0]
        val screenHeight = size[1]
        val imageWidth = opt.outWidth
        val imageHeight = opt.outHeight

        var bitmap: Bitmap? = null

        val scaleOptions = BitmapFactory.Options()
        // The larger image side is divided by the smaller screen side and truncated: a 4000x3000
        // photo on a 1080x2400 screen gives 3, which nextPowerOfTwo turns into the sample size.
        val widthFactor = kotlin.math.floor((kotlin.math.max(imageWidth, imageHeight) / kotlin.math.min(screenWidth, screenHeight).toDouble())).roundToInt()
        val sampleSize = LandscapeThumbnailHelper.nextPowerOfTwo(widthFactor)
        scaleOptions.inSampleSize = sampleSize

        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, scaleOptions)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (bitmap == null) return null

        // The orientation is read from the same buffered bytes, so no second read of the source is
        // needed.
        return BitmapUtil.rotateBitmap2(bitmap, ExifHelper.readOrientation(ByteArrayInputStream(bytes)))
    }


    @Throws(IOException::class)
    fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        var stream: InputStream = zipFile.getInputStream(zipEntry)
        val opt = BitmapFactory.Options()
        opt.inJustDecodeBounds = true
        // Wrapping in BufferedInputStream provides the mark and reset this method relies on.
        if (!stream.markSupported()) stream = BufferedInputStream(stream)
        // If a pass reads beyond this 1 MiB limit, reset fails and resetOrReopenStream opens the
        // entry again.
        val mark = 1024 * 1024
        stream.mark(mark)

        BitmapFactory.decodeStream(stream, null, opt)

        val size = ScreenUtils.getRealScreenSize(RsSystemContext.instance.appContext)
        val screenWidth = size[0]
        val screenHeight = size[1]
        val imageWidth = opt.outWidth
        val imageHeight = opt.outHeight;

        var bitmap: Bitmap? = null

        val scaleOptions = BitmapFactory.Options()
        val widthFactor = kotlin.math.floor((kotlin.math.max(imageWidth, imageHeight) / kotlin.math.min(screenWidth, screenHeight).toDouble())).roundToInt()
        val sampleSize = LandscapeThumbnailHelper.nextPowerOfTwo(widthFactor)
        scaleOptions.inSampleSize = sampleSize

        stream = resetOrReopenStream(stream, zipFile, zipEntry)

        try {
            bitmap = BitmapFactory.decodeStream(stream, null, scaleOptions)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (bitmap == null) return null

        // The stream is rewound once more because the decode consumed it and the EXIF data sits at
        // the start.
        stream = resetOrReopenStream(stream, zipFile, zipEntry)
        val angle = ExifHelper.readOrientation(stream)
        StreamUtils.closeQuietly(stream)

        return BitmapUtil.rotateBitmap2(bitmap, angle)
    }

    // Rewinds the stream, or reopens the zip entry when the stream can not be reset
    @Throws(IOException::class)
    private fun resetOrReopenStream(
        stream: InputStream,
        file: ZipFile,
        zipEntry: ZipEntry
    ): InputStream {
        var stream = stream
        try {
            stream.reset()
        } catch (e: IOException) {
            // The old stream is closed before it is replaced, so the caller only has to close the
            // returned one.
            StreamUtils.closeQuietly(stream)
            stream = file.getInputStream(zipEntry)
        }
        return stream
    }

    companion object {
        /**
         * Builds the server cover URI from the short id found for the item's full id.
         */
        fun getNativeCoverUri(item: LandscapeItem): String {
            return LandscapeServer.createNativeLandscapeCoverDownloadUri(
                NativeLandscapeIds.findShortId(
                    item.id
                )
            )
        }
    }
}
