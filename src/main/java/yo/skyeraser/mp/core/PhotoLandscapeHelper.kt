/*
 * Loads photos and saved landscapes into PhotoData, and builds the camera-or-gallery chooser used
 * to pick a new photo. loadPhotoOrLandscape picks one of three inputs: a picked URI, a source
 * landscape to copy, or the photo's own landscape. Each route ends in readPhoto, which buffers the
 * bytes, picks a power-of-two sample size against a memory probe, then decodes and rotates the
 * bitmap. Landscape entries such as mask.png and photo.jpg are reached through
 * openLandscapeStream, which handles plain directories, zip archives and content-provider trees.
 * createCameraIntent stores the camera output URI that handleActivityResult hands out later, so it
 * must run before a camera result arrives.
 */
package yo.skyeraser.mp.core

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.math.ceil
import kotlin.math.log
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import rs.core.Platform
import rs.core.CoreConfig
import rs.core.file.FileSaver
import rs.core.file.FilePaths
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.android.assertAndroid
import rs.core.android.availableMemoryMb
import rs.lib.android.util.StreamUtils
import rs.lib.mp.pixi.PixiSize
import rs.lib.util.ExifHelper
import rs.lib.util.ScreenUtils
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.storage.UrlContent
import yo.lib.util.stream.FileStreamSource
import yo.lib.util.stream.StreamSource
import yo.lib.util.stream.UriStreamSource
import yo.lib.util.stream.ZipContentStreamSource
import yo.skyeraser.mp.PhotoState
import yo.skyeraser.mp.util.Logger

/**
 * Takes care on photo and landscapes loading, managing etc.
 */
class PhotoLandscapeHelper(myContext: Context) {
    /**
     * Set by createCameraIntent and copied into the PhotoState when the activity result comes from
     * a camera; it stays null if no chooser was built.
     */
    private var cameraUri: Uri? = null
    /**
     * When non-null, readPhoto decodes new photos to exactly this size and fails on low memory
     * instead of downsampling further.
     */
    private var screenSize: PixiSize? = null
    private val context: Context = myContext
    /**
     * Multiplier applied to the raw ARGB byte count in estimateMemoryMb, so the memory probe
     * reserves several times the bare bitmap size.
     */
    private var memoryScale = 7

    companion object LandscapeFiles {
        /**
         * Example: id "abc" gives "abc.yla", the same suffix that listLandscapeFiles filters on.
         */
        fun toLandscapeFileName(id: String): String = "$id.yla"

        @Throws(IOException::class)
        fun openLandscapeStream(uri: Uri, fileName: String): StreamSource {
            val context = Platform.AppContext.getContext()
            val scheme = uri.scheme
            if (scheme != null && scheme.startsWith("file")) {
                // A file URI names either an unpacked landscape directory or a single archive;
                // anything that is not a directory is read as a zip.
                val dirString = uri.toString().replace("file://", "")
                val file = File(dirString)
                if (file.isDirectory) return FileStreamSource(File(file, fileName))
                return ZipContentStreamSource(context, uri, fileName)
            }
            if (scheme != null && scheme.startsWith("content")) {
                val documentFile = DocumentFile.fromSingleUri(context, uri)
                    ?: throw IOException("Can't open $uri")
                // A single non-directory document is treated as a zip, and its entries are scanned
                // once to check that the name exists before a source is returned.
                if (!documentFile.isDirectory) {
                    val inputStream = context.contentResolver.openInputStream(uri)
                    val zis = ZipInputStream(inputStream)
                    // A read error closes the zip stream before rethrowing, so the provider's
                    // descriptor is not left open.
                    var zipEntry = try { zis.nextEntry } catch (e: IOException) { StreamUtils.closeQuietly(zis); throw e }
                    while (zipEntry != null) {
                        if (zipEntry.name == fileName) {
                            // The scan stream is closed here because ZipContentStreamSource
                            // reopens the URI itself when it is read.
                            StreamUtils.closeQuietly(zis)
                            return ZipContentStreamSource(context, uri, fileName)
                        }
                        zipEntry = try { zis.nextEntry } catch (e: IOException) { StreamUtils.closeQuietly(zis); throw e }
                    }
                    StreamUtils.closeQuietly(zis)
                    throw IOException ("File NOT found $fileName")
                    }
                // Directory trees from a content provider are searched for a child document with
                // the exact entry name.
                val childFile = UrlContent.findFileInContentUrl(uri, fileName)
                    ?: throw IOException("Can't open file $fileName")
                return UriStreamSource(context, childFile.uri)
            }
            throw IOException("Unsupported landscape $uri")
        }

        /**
         * Lists only the direct children; a null from listFiles (not a directory, or an I/O error)
         * gives an empty list rather than an exception.
         */
        fun listLandscapeFiles(dir: File): List<File> {
            val files: Array<File> = dir.listFiles() ?: emptyArray()
            val result = ArrayList<File>()
            for (file in files) {
                if (!file.isFile) continue
                if (!file.name.endsWith(".yla")) continue
                result.add(file)
            }
            return result
        }

        fun isLandscapeDirectory(id: String): Boolean {
            if (id.startsWith("file://")) {
                return java.io.File(id.removePrefix("file://")).isDirectory
            } else {
                return UrlContent.isDirectory(id)
            }
        }

        /**
         * Returns null when the provider refuses access, so callers treat a permission failure the
         * same as a missing row.
         */
        fun queryCursor(context: Context, uri: Uri): Cursor? {
            try {
                return context.contentResolver.query(uri, null, null, null, null)
            } catch (se: SecurityException) {
                return null
            }
        }

        /**
         * Rounds size to a power of two in log2 space, as BitmapFactory expects for inSampleSize.
         * Example: size 5 gives log2 about 2.32, so floor yields 4 and ceil yields 8; size 1 gives
         * 1, and zero or negative gives 1.
         */
        fun getSampleSize(size: Int, ceil: Boolean): Int {
            if (size <= 0) {
                return 1
            }
            val effectiveLogSize = log(size.toDouble(), 2.0)
            val exp = if (ceil) Math.ceil(effectiveLogSize) else Math.floor(effectiveLogSize)
            return 2.0.pow(exp).toInt()
        }
    }

    @Throws(IOException::class)
    private fun decodeBitmap(source: StreamSource): Bitmap {
        var stream: InputStream? = null
        return try {
            stream = source.openStream()
            val bitmap = BitmapFactory.decodeStream(stream)
                ?: throw IOException(
                    "Problem decoding stream from $source"
                )
            bitmap
        } finally {
            if (stream != null) StreamUtils.closeQuietly(stream)
        }
    }

    private fun computeRotation(
        photo: PhotoData,
        rotation: Int
    ): Int {
        // Adds the MediaStore orientation to the requested rotation, wrapped to one turn. Example:
        // 270 + 180 = 450, and 450 % 360 gives 90.
        return (getExifOrientation(photo.uri) + rotation) % 360
    }

    private fun estimateMemoryMb(width: Int, height: Int): Int {
        // Integer arithmetic truncates. Example: 2000 x 1500 x 4 x 7 = 84,000,000 bytes, which
        // divides down to 80 MB.
        return width * height * 4 * memoryScale / 1024 / 1024
    }

    private val storageRoot: File
        get() {
            return File(Environment.getExternalStorageDirectory(), Disk.getStoragePath())
        }

    /**
     * Adds a 20% reserve rounded up before comparing with free memory. Example: 10 MB needs 10 + 2
     * = 12 MB available.
     */
    private fun hasMemoryFor(mb: Long): Boolean {
        val reserveMb = Math.ceil((mb * 0.2f).toDouble()).roundToLong()
        val requiredMb = mb + reserveMb
        val availableMb = availableMemoryMb()
        return availableMb >= requiredMb
    }

    private fun isCameraIntent(data: Intent?): Boolean {
        // A null result intent counts as a camera result, because the camera writes to
        // EXTRA_OUTPUT and may return no data.
        if (data == null) return true
        val action = data.action
        if (MediaStore.ACTION_IMAGE_CAPTURE == action) return true
        return false
    }

    private fun sameSize(a: Bitmap, b: Bitmap): Boolean = a.width == b.width && a.height == b.height

    private fun isPng(photo: PhotoData): Boolean {
        // The URI must be set; the MIME type is checked first, and the file-name suffix is the
        // fallback when the provider reports no PNG type.
        val uri = checkNotNull(photo.uri)
        val type = context.contentResolver.getType(uri)
        if (type != null && type.lowercase(Locale.getDefault()).contains("png")) return true
        if (photo.uri == null) return false

        val lastPathSegment = uri.lastPathSegment ?: return false
        return lastPathSegment.lowercase(Locale.getDefault()).endsWith(".png")
    }

    /**
     * Loads a PNG photo and derives both the mask and the horizon level from its transparency.
     */
    private fun loadPngSource (photo: PhotoData) {
        val stream: InputStream? = null
        try {
            Logger.info("PhotoLandscapeHelper", "loadDataFromPngSource: reading image ...")
            val data = readPhoto(photo, UriStreamSource(context, checkNotNull(photo.uri)), 0)
            photo.photo = data

            // create mask from the image alpha channel
            Logger.info("PhotoLandscapeHelper", "loadDataFromPngSource: generating mask and horizon level detection")
            // A mutable ARGB copy of the photo gives a mask of identical size; its pixels are
            // overwritten below.
            val mask = data.copy(Bitmap.Config.ARGB_8888, true)
            val len = data.height * data.width
            val pixels = IntArray(len)
            val maskPixels = IntArray(len)
            data.getPixels(pixels, 0, data.width, 0, 0, data.width, data.height)
            var y1 = -1
            for (i in 0 until len) {
                // Any pixel that is not fully opaque is marked in the mask, and its row (i /
                // width) is tracked. Example: width 100 and i = 250 gives row 2; y1 ends as the
                // lowest such row.
                if (Color.alpha(pixels[i])< 255) {
                    maskPixels[i] = -0x10000
                    y1 = Math.max(y1, i / data.width)
                }
                else maskPixels[i] = 0
            }
            // With no transparent pixel, y1 stays -1 and the manifest keeps its existing horizon
            // level.
            if (y1>=0) {
                val lc = checkNotNull(photo.landscapeInfo)
                // The manifest is copied, changed and set back, rather than edited in place, so
                // setManifest sees the new horizon value.
                val lm = lc.manifest.copy()
                lm.defaultView.manifest.horizonLevel = y1.toFloat()
                lc.setManifest(lm)
            }
            mask.setPixels(maskPixels, 0, mask.width, 0, 0, mask.width, mask.height)
            photo.mask = mask
        } finally {
            StreamUtils.closeQuietly(stream)
        }
        Logger.info("PhotoLandscapeHelper", "loadDataFromPngSource: finished")
    }

    /**
     * Photos from a picked or camera URI go down the PNG path when they are detected as PNG, and
     * otherwise are only decoded with no extra rotation.
     */
    private fun loadDataFromSource (photo: PhotoData) {
        val uri = checkNotNull(photo.uri)
        Logger.info("PhotoLandscapeHelper", "loadDataFromSource: dataType=%s", context.contentResolver.getType(uri))
        if (isPng(photo)) {
            loadPngSource(photo)
            return
        }
        photo.photo = readPhoto(photo, UriStreamSource(context, uri), 0)
    }

    @Throws(IOException::class)
    private fun loadFromSourceLandscape (photo: PhotoData) {
        Logger.info("PhotoLandscapeHelper", "loadFromSourceLandscape: source photoData=%s", photo.source)
        val lc = checkNotNull(photo.source?.landscapeInfo)
        val url = Uri.parse(lc.id)
        if (url == null) {
            throw IOException("Invalid url")
        }
        // Editing reads the photo at its mask's size (readPhoto): a copy that has no mask of its own
        // starts from the source landscape's mask.
        if (photo.mask == null && !photo.isNewLandscape()) {
            // readPhoto needs a mask when editing, because it sizes the photo to the mask; this
            // loads the source mask before the photo is read.
            photo.mask = decodeBitmap(LandscapeFiles.openLandscapeStream(url, "mask.png"))
        }
        val stream = LandscapeFiles.openLandscapeStream(url, "photo.jpg")
        photo.photo = readPhoto(photo, stream, lc.manifest.defaultView.manifest.rotation.toInt())
    }

    // This allocation is needed to check the maximum memory available to the app
    private fun testMemoryAllocation(size: Long)  {
        val alloc = ByteArray(size.toInt())
        Logger.info("PhotoLandscapeHelper", "testMemoryAllocation: testing OK.")
        // force the gc
        Runtime.getRuntime().gc()

    }

    /**
     * Reads the source stream from the photo. Decode the stream. Sets the mask edit flag.
     * @return the result bitmap
     */
    private fun readPhoto(
        photo: PhotoData,
        stream: StreamSource,
        rotation: Int
    ): Bitmap {
        // Editing an existing landscape sizes the decode to the mask, so photo.mask must already
        // be set in that case.
        val editing = !photo.isNewLandscape()
        val strictSize = screenSize != null
        Logger.info("PhotoLandscapeHelper", "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s",
            rotation, editing, strictSize, stream, photo)
        var buffer: ByteArray?
        var inputStream = checkNotNull(stream.openStream())
        // The whole file is buffered once and kept on the photo; both the bounds pass and the real
        // decode read from this buffer.
        buffer = FileSaver.readBytes(inputStream)
        photo.bytes = buffer

        val rotationTotal = computeRotation(photo, rotation)

        // Decode bounds
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // The bounds-only decode allocates no pixels and leaves outWidth and outHeight at -1 when
        // the format can't be recognised.
        BitmapFactory.decodeByteArray(buffer, 0, buffer.size, bounds)
        if (bounds.outWidth < 0 || bounds.outHeight < 0) {
            throw IOException("Can't decoding image")
        }

        var destinationWidth: Int
        var destinationHeight: Int
        val displaySize = ScreenUtils.getRealScreenSize(context)
        destinationWidth = displaySize[0]
        destinationHeight = displaySize[1]
        // Priority of the target size: mask size when editing, then screenSize if it was set,
        // otherwise the real display size.
        if (editing) {
            val maskBitmap = checkNotNull(photo.mask)
            destinationWidth = maskBitmap.width
            destinationHeight = maskBitmap.height
        } else if (strictSize) {
            val size = checkNotNull(screenSize)
            destinationWidth = size.width.toInt()
            destinationHeight = size.height.toInt()
        }

        Logger.info("PhotoLandscapeHelper", "readPhoto: destination width=%d, height=%d",
            destinationWidth, destinationHeight)
        // Find the correct scale value. It should be the power of 2.
        Logger.info("PhotoLandscapeHelper", "readPhoto: raw image width=%d, height=%d ",
            bounds.outWidth, bounds.outHeight)


        photo.width = bounds.outWidth
        photo.height = bounds.outHeight

        // With no MediaStore or manifest rotation, orientation falls back to the EXIF tag read
        // from the buffered bytes.
        var exifOrientation = rotationTotal
        if (exifOrientation == 0) {
            val url = photo.uri
            val urlScheme = url?.scheme
            if (url == null || !urlScheme.equals("http", true) || !urlScheme.equals("https", true)) {
                    exifOrientation = ExifHelper.instance.readOrientation(ByteArrayInputStream(buffer))
            }
        }

        // For 90 or 270 degrees the width and height are swapped, so the scale below is measured
        // against the photo as it will be displayed.
        if (exifOrientation % 180 != 0) {
            val width = photo.width
            val height = photo.height
            photo.height = width
            photo.width = height
        }

        var scale: Float
        if (!editing) {
            // New photos scale by width alone. Example: 4000 / 1080 is about 3.70, which is not
            // within 0.01 of 4, so it stays 3.70 and is floored to 3, giving sample size 2; a
            // scale of 3.995 would round up to 4 and give 4.
            scale = photo.width.toFloat() / destinationWidth
            val scaleFloat = scale.toDouble()
            if (Math.ceil(scaleFloat) - scaleFloat < 0.01) {
                scale = ceil(scaleFloat).toFloat()
                Logger.info("PhotoLandscapeHelper", "readPhoto: rounding scale factor to %f", scale)
            }
        } else {
            // When editing, the long side of the photo is divided by the short side of the mask.
            scale = max(photo.width, photo.height).toFloat() / min(destinationWidth, destinationHeight)
        }

        // The memory probe loop doubles the sample size until a test allocation fits, and gives up
        // above 16. Example: 2000 x 1500 at sample 1 estimates 80 MB plus a 16 MB reserve, so 96
        // MB is probed.
        var sampleSize = getSampleSize(Math.round(Math.floor(scale.toDouble())).toInt(), false)
        while (true) {
            if (sampleSize> 16) break
            Logger.info("PhotoLandscapeHelper", "readPhoto: sample size %d", sampleSize)
            // test memory capability
            val requiredMb = estimateMemoryMb(photo.width / sampleSize, photo.height / sampleSize)
            val reserveMb = Math.round(Math.ceil((requiredMb * 0.2f).toDouble())).toInt()
            val requiredTotalMb = (requiredMb + reserveMb).toLong()
            val availableMb = availableMemoryMb()
            Logger.info("PhotoLandscapeHelper", "readPhoto: testing memory capability. Required %d Mb, available %d Mb", requiredTotalMb, availableMb)
            try {
                testMemoryAllocation(requiredTotalMb * 1024 * 1024)
                break
            } catch (e: OutOfMemoryError) {
                // if failed
                Logger.info("PhotoLandscapeHelper", "testMemoryAllocation: testing FAILED")
                // When editing, the sample size is fixed by the mask, so the decode keeps that
                // size. Crop and horizon editing are kept only if 3x, or 4 MB + 2x, the bare image
                // size is free.
                if (editing) {
                    // when editing, disable mask edit
                    photo.maskEdit = false
                    val imageMb = (photo.width / sampleSize * (photo.height / sampleSize) * 4 / 1024 / 1024).toLong()
                    photo.cropEdit = hasMemoryFor(
                        imageMb * 3
                    )
                    photo.horizonEdit = hasMemoryFor(4 + 2 * imageMb
                    )
                    Logger.warn("PhotoLandscapeHelper", "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b", photo.cropEdit, photo.horizonEdit)
                    break
                } else if (strictSize) {
                    Logger.warn("PhotoLandscapeHelper", "readPhoto: not enough memory for strict size photo and all needed buffers")
                    throw NotEnoughMemoryException("Not enough memory")
                } else {
                    sampleSize = sampleSize * 2
                }
            }
        }
        // Reached only after doubling past 16, meaning even a 1/16 decode failed the probe.
        if (sampleSize> 16) {
            Logger.warn("PhotoLandscapeHelper", "readPhoto: max sample size reached!")
            throw NotEnoughMemoryException("Not enough memory")
        }

        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        // The chosen sample size is stored on the photo, so other code can map between decoded and
        // original pixel sizes.
        photo.sampleSize = sampleSize
        var loadBitmap: Bitmap? = null
        var dstBitmap: Bitmap?
        try {
            val srcBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size, opts)
            loadBitmap = srcBitmap
            if (srcBitmap == null) throw IOException("Can't load photo")

            if (exifOrientation != 0) {
                val m = Matrix()
                m.setRotate(exifOrientation.toFloat())
                // Rotation makes a new bitmap, and the unrotated source is recycled right away so
                // both are not held at once.
                dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, m, false)
                srcBitmap.recycle()
            } else dstBitmap = srcBitmap
        } catch (oom: OutOfMemoryError) {
            // If the decode succeeded but rotating ran out of memory, the decoded bitmap is freed
            // before the error is passed on.
            if (loadBitmap != null) {
                loadBitmap.recycle()
                throw oom
            }
            dstBitmap = loadBitmap
        }

        val bitmap = checkNotNull(dstBitmap)

        Logger.info("PhotoLandscapeHelper",
            "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d",
            bitmap.width, bitmap.height, exifOrientation, photo.sampleSize)
        // check mask size
        val mask = photo.mask
        // A mask whose size differs from the photo throws in debug builds and is only reported to
        // the crash service in release.
        if (mask!=null) {
            if (!sameSize(bitmap, mask)) {
                Logger.warn("PhotoLandscapeHelper", "Photo size differs from mask")
                val re = RuntimeException("Photo size differs from mask")
                if (CoreConfig.isDebug) throw(re)
                else CrashReporter.recordException(re)
            }
        }
        return bitmap
    }

    /**
     * Maps a directory type code to an absolute path. Types 4 and 3 fall back to, or use, the
     * internal cache; type 5 uses the external cache only; type 6 is under FilePaths' root; any
     * other code gives the landscape folder under external storage.
     */
    fun getDirectoryPath(type: Int): String {
        val rootPath = when (type) {
            5 -> File(context.externalCacheDir, ".landscapes_temp")
            4 -> {
                val landscapesExternalCacheDir = context.externalCacheDir ?: context.cacheDir
                File(landscapesExternalCacheDir, "imported_landscapes")
            }
            6 -> {
                File(FilePaths.getRootDirectory() + "/landscape/my")
            }
            3 -> File(context.cacheDir.absolutePath, ".thumbnails")
            else -> {
                File(storageRoot, "landscape")
            }
        }
        return rootPath.absolutePath
    }

    /**
     * The path is resolved on each call through getDirectoryPath, so an unknown directoryId falls
     * back to that method's default directory.
     */
    fun getFile(fileName: String, directoryId: Int): File = File(getDirectoryPath(directoryId), fileName)

    @Throws(Exception::class)
    fun createCameraIntent(): Intent {
        val landscapesExternalFilesDir = File(context.getExternalFilesDir(null), Disk.getStoragePath())
        val photoDir = File(landscapesExternalFilesDir, "camera")
        photoDir.mkdirs()
        // A random UUID name gives every capture its own file under the camera folder; the URI is
        // kept in cameraUri for handleActivityResult.
        val fileName = java.util.UUID.randomUUID().toString() + ".jpg"
        val cameraFile = File(photoDir, fileName)
        cameraUri = Uri.fromFile(cameraFile)
        val allIntents: MutableList<Intent> = ArrayList()
        val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = context.packageManager ?: throw Exception("Can't find package manager")
        val listCam = packageManager.queryIntentActivities(imageCaptureIntent, 0)
        for (res in listCam) {
            val activityInfo = res.activityInfo ?: continue
            val packageName = activityInfo.packageName
            // Each camera activity gets its own component-targeted copy of the capture intent,
            // carrying the shared output URI.
            val captureIntent = Intent(imageCaptureIntent)
                .setComponent(ComponentName(activityInfo.packageName, activityInfo.name))
                .setPackage(packageName).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            allIntents.add(captureIntent)
        }

        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )

        val chooserIntent = Intent.createChooser(galleryIntent, LocalizedStrings.translate("Select source"))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toTypedArray<Parcelable>())
        return chooserIntent
    }

    /**
     * Reads the MediaStore orientation column for the URI; it returns 0 for a null URI, a denied
     * or empty query, or a missing column.
     */
    fun getExifOrientation (uri: Uri?): Int {
        val url = uri ?: return 0

        var result = 0
        val cursor = LandscapeFiles.queryCursor(context, url)
        if (cursor != null){
            if (cursor.moveToFirst()) {
                val orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)
                if (orientationColumnIndex != -1) { // -1 when the column is missing
                    result = cursor.getInt(orientationColumnIndex)
                }
            }
            // The cursor is closed on every path that opened one, including when the column is
            // absent.
            cursor.close()
        }
        return result
    }

    @Throws(IOException::class)
    fun loadPhotoOrLandscape (photoData: PhotoData): PhotoData {
        Logger.info("PhotoLandscapeHelper", "loadPhotoOrLandscape: photoData=%s", photoData)
        if (photoData.uri != null) {
            loadDataFromSource(photoData)
        } else if (photoData.source != null) {
            loadFromSourceLandscape(photoData)
        } else {
            val stream: InputStream? = null

            try {
                // open the landscape info
                val lc = checkNotNull(photoData.landscapeInfo)
                val url = Uri.parse(lc.id)
                // Load the mask
                if (photoData.mask == null) {
                    Logger.info("PhotoLandscapeHelper", "loading mask ...")
                    val maskSource = LandscapeFiles.openLandscapeStream(url, "mask.png")
                    val mask = decodeBitmap(maskSource)
                    Logger.info("PhotoLandscapeHelper", "loaded mask with: " + mask.width + "x" + mask.height)
                    photoData.mask = mask
                }
                val photoSource = LandscapeFiles.openLandscapeStream(Uri.parse(lc.id), "photo.jpg")
                photoData.photo = readPhoto(photoData, photoSource, 0)
            } catch (throwable: Throwable) {
                severe(throwable)
                // On any failure the mask is recycled and cleared, so a retry reloads it rather
                // than reusing a bitmap that may be half set up.
                if (photoData.mask != null) {
                        photoData.mask!!.recycle()
                        photoData.mask = null
                    }
                throw throwable
            } finally {
                StreamUtils.closeQuietly(stream)
            }
        }
        return photoData
    }

    /**
     * Only request code 100 with RESULT_OK is handled; any other case returns a PhotoState with ok
     * left at its default.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent): PhotoState {
        val state = PhotoState()
        if (resultCode != Activity.RESULT_OK || requestCode != 100) return state

        state.ok = true

        // A camera result uses the URI stored by createCameraIntent instead of the intent data.
        if (isCameraIntent(intent)) {
            applyCameraUri(state)
            return state
        }
        val selectedImage = intent.data
        if (selectedImage == null) {
            state.ok = false
            return state
        }
        // Picked .yla landscape files are rejected here; the state is marked not ok.
        if (checkNotNull(selectedImage.path).endsWith("yla")) {
            assertAndroid(!CoreConfig.isDebug, "NOT implemented")
            state.ok = false
            return state
        }
        setPickedPhoto(selectedImage, state)
        return state
    }

    /**
     * Returns a new rotated bitmap, and the input is left for the caller to recycle. Example: a
     * rotation of 450 is applied as 90.
     */
    fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap {
        val m = Matrix()
        m.setRotate(rotation % 360.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, false)
    }

    /**
     * Changes the multiplier estimateMemoryMb uses for every later readPhoto call.
     */
    fun setMemoryScale(memoryScale: Int) {
        this.memoryScale = memoryScale
    }

    /**
     * Passing null turns strict sizing off again, so new photos go back to the display size and
     * downsampling.
     */
    fun setScreenSize (screenSize: PixiSize?) {
        this.screenSize = screenSize
    }

    private fun applyCameraUri(state: PhotoState) {
        state.uri = cameraUri
        state.fromCamera = true
        state.isNew = true
    }

    private fun setPickedPhoto(selectedImage: Uri, state: PhotoState) {
        val landscape = LandscapeInfo("#temp")
        val landscapeManifest = LandscapeManifest()
        landscapeManifest.type = "picture"
        landscapeManifest.defaultView.manifest.isOutlineBlurRequired = true
        landscape.setManifest(landscapeManifest)
        state.isNew = true
        state.landscape = landscape
        state.uri = selectedImage
        val selectedImageString = selectedImage.toString()
        if (TextUtils.isEmpty(selectedImage.scheme) && selectedImageString.startsWith("/")) {
            state.uri = Uri.parse("file://$selectedImageString")
        }
    }
}
