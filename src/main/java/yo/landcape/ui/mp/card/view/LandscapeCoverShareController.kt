/*
 * Builds a share chooser intent for a landscape. On the main thread it prepares a cover JPEG in
 * the share folder of the external cache, turns it into a content URI, resolves a download link
 * and delivers the chooser through onIntentReady. Results, errors and the busy state leave only
 * through the three callback fields, which reset and dispose clear along with the running job.
 * Each new share call cancels the previous one. Native landscapes try a high-resolution cover and
 * then a bundled low-resolution asset; remote ones reuse or shrink their downloaded photo.
 */
package yo.landcape.ui.mp.card.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.file.FileSaver
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.severe
import rs.core.service.CrashReporter
import rs.lib.coroutines.CoroutineExceptions
import yo.core.AppBuild
import yo.core.StoreType
import yo.host.ui.BitmapLoader
import yo.lib.AppServices
import yo.lib.TaskFactory
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.util.LandscapeCoverImageLoader

class LandscapeCoverShareController(private val appContext: Context) {

    @JvmField
    var onFailure: ((errorMessage: String?) -> Unit)? = null

    @JvmField
    var onLoadingChanged: ((loading: Boolean) -> Unit)? = null

    @JvmField
    var onIntentReady: ((intent: Intent) -> Unit)? = null

    /**
     * The Main dispatcher runs each callback on the UI thread, while file work is moved to IO with
     * withContext.
     */
    private val scope = CoroutineScope(CoroutineExceptions.handler + Dispatchers.Main)

    private var loadJob: Job? = null


    /**
     * Callbacks are nulled as well as the job cancelled, so any step that still runs afterwards
     * finds nothing to call.
     */
    fun reset() {
        this.onFailure = null
        this.onLoadingChanged = null
        this.onIntentReady = null
        this.loadJob?.let {
            it.cancel()
            this.loadJob = null
        }
    }

    /** The owner's view is going away: as reset(), nothing fires after this. */
    fun dispose() = reset()

    fun share(landscapeItem: LandscapeItem) {
        // Cancels any share still in progress; the new job takes its place in loadJob.
        this.loadJob?.cancel()
        this.loadJob = scope.launch {
            // The busy flag covers only cover preparation, not the URI or dynamic link steps that
            // follow.
            onLoadingChanged?.invoke(true)
            val coverFile = prepareCoverFile(landscapeItem)
            onLoadingChanged?.invoke(false)

            // get URI from FileProvider
            val coverUri = coverFile?.let {
                // A failure here yields a null URI. A missing file is only reported to the crash
                // reporter, while an existing file that FileProvider rejects sends a message to
                // onFailure.
                try {
                    FileProvider.getUriForFile(appContext, AppServices.fileProviderAuthority, coverFile)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    log(TAG, "shareAsync: error getting uri from FileProvider")
                    severe(t)
                    if (!coverFile.exists()) {
                        CrashReporter.setString("cover_file", coverFile.absolutePath)
                        CrashReporter.recordException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        onFailure?.let { it("Failed to find configured root") }
                    }
                    null
                }
            }

            // prepare url
            var url = StoreUtil.getShortDownloadFreeUrl()

            // dynamic links are not used on Huawei
            if (AppBuild.store != StoreType.HUAWEI) {
                // Suspends until the link task for this landscape id finishes; a null result keeps
                // the short download URL as the fallback.
                val dynamicLink = resolveHost().createTask(landscapeItem.id).await()
                if (dynamicLink != null) {
                    url = dynamicLink.toString()
                } else {
                    log(TAG, "problem preparing a dynamic link")
                }
            }

            // There are three outcomes: no cover file reports a failure with no message, a file
            // with a URI is shared, and a file whose URI failed ends here with no further
            // callback.
            if (coverFile == null) {
                onFailure?.let { it(null) }
            } else if (coverUri != null) {
                log(TAG, "shareAsync: sending url=$url, cover=$coverUri")
                // The landscape must be present in LandscapeInfoCollection; otherwise checkNotNull
                // throws IllegalStateException inside the job.
                val info = checkNotNull(LandscapeInfoCollection.get(landscapeItem.id))
                sendShareIntent(info, coverUri, url)
            }
            loadJob = null
        }
    }

    /**
     * Builds subject, plain text and HTML from translated strings, the landscape name and the URL.
     * For example, the plain text reads Landscape "name" followed by the URL, then a hashtag line
     * with the app title.
     */
    private fun sendShareIntent(info: LandscapeInfo, coverUri: Uri?, url: String) {
        val name = checkNotNull(info.manifest.name)
        val subject = LocalizedStrings.translate("YoWindow Weather") + " | " + LocalizedStrings.translate("Landscape") + " | " + LocalizedStrings.translate(name)
        val text = LocalizedStrings.translate("Landscape") + " \"" + LocalizedStrings.translate(name) + "\" " + url + "\n#" + LocalizedStrings.translate("YoWindow Weather") + "\n"
        val htmlMessage = """
            <a href="$url">${LocalizedStrings.translate("Landscape")} "${LocalizedStrings.translate(name)}"</a>
#${LocalizedStrings.translate("YoWindow Weather")}
            <br/>
            """.trimIndent()
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage)
        // With a cover, the custom MIME type and the stream extra carry the image; without one,
        // the intent is typed as HTML text only.
        if (coverUri != null) {
            intent.type = "application/yowindow"
            intent.putExtra(Intent.EXTRA_STREAM, coverUri)
        } else {
            intent.type = "text/html"
        }
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val chooserIntent = Intent.createChooser(intent, LocalizedStrings.translate("Share"))
        onIntentReady?.let { it(chooserIntent) }
    }

    /**
     * Empties the share folder only once it holds three or more entries. For example, two cached
     * covers are kept and reused, while a third causes every listed entry to be deleted.
     */
    private fun cleanShareCache() {
        val shareDir = getShareDir()
        if (shareDir.exists()) {
            val files = shareDir.listFiles()
            if (files == null || files.size < 3) return
            for (f in files) {
                f.delete()
            }
        }
    }

    private fun getShareDir(): File {
        // If externalCacheDir is null, File(parent, child) treats the path as just share.
        return File(appContext.externalCacheDir, "share")
    }

    /**
     * For native landscapes the cache is cleared on the calling thread, then the high-resolution
     * cover is tried on IO, with the bundled low-resolution asset as a fallback when it returns
     * null. For remote landscapes both steps run on IO.
     */
    private suspend fun prepareCoverFile(item: LandscapeItem): File? {
        return if (LandscapeInfo.isNative(item.id)) {
            cleanShareCache()
            withContext(Dispatchers.IO) { prepareHighResCover(item) }
                ?: withContext(Dispatchers.IO) { prepareLowResCover(item) }
        } else {
            withContext(Dispatchers.IO) {
                cleanShareCache()
                prepareRemoteCover(item)
            }
        }
    }



    /**
     * The cover is cached as shortId_cover.jpg; an existing file is returned without reloading
     * until cleanShareCache removes it.
     */
    private fun prepareHighResCover(item: LandscapeItem): File? {
        // target file
        val shortId = NativeLandscapeIds.findShortId(item.id)
        val targetFile = File(getShareDir(), shortId + "_cover.jpg")
        if (!targetFile.exists()) {
            // not cached yet, load using Picasso
            val uri = LandscapeCoverImageLoader.getNativeCoverUri(item)
            log(TAG, "prepareHighResCoverFile: uri=$uri")
            if (!loadCoverToFile(uri, targetFile)) return null
        }
        return targetFile
    }

    private fun prepareLowResCover(item: LandscapeItem): File? {
        val shortId = NativeLandscapeIds.findShortId(item.id)
        val file = File(getShareDir(), shortId + "_cover_lr.jpg")
        if (!file.exists()) {
            // Copies the bundled asset landscape/cover/shortId.jpg into the share folder under the
            // _cover_lr name.
            val `is` = appContext.assets.open("landscape/cover/$shortId.jpg")
            val ok = FileSaver.save(`is`, getShareDir(), file.name)
            if (!ok) {
                log(TAG, "problem saving file " + file.name)
                return null
            }
        }
        return file
    }

    /**
     * Returns a cached resized copy, the original photo.jpg when it is at most 760 pixels tall, or
     * a new copy scaled to 760 pixels tall; it returns null when the photo is missing or
     * unreadable.
     */
    private fun prepareRemoteCover(item: LandscapeItem): File? {
        val shortId = LandscapeServer.parseShortId(item.id)
        val targetFile = File(getShareDir(), shortId + "_cover.jpg")
        if (!targetFile.exists()) {
            // not cached yet, lookup the original photo in the landscape directory
            val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(item.id)
            val photoFile = File(File(dir.getPath()), "photo.jpg")
            if (!photoFile.exists()) return null

            // decode bounds, check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(photoFile.absolutePath, options)
            val width = options.outWidth
            val height = options.outHeight
            // Bounds-only decoding fills outWidth and outHeight without loading pixels, and they
            // stay negative when the file cannot be decoded.
            if (width < 0 || height < 0) return null

            val maxD = 760
            // A short enough photo is returned unchanged and is not copied into the share folder.
            if (height <= maxD) return photoFile // no need

            // resize image
            val targetWidth = (maxD.toFloat() / height * width).roundToInt()
            val creator = Picasso.get().load("file://" + photoFile.absolutePath)
            val offline = NetworkPolicy.OFFLINE
            // Both policies are OFFLINE, so Picasso serves the local file without network access.
            var targetImageSize = creator.networkPolicy(offline, offline).resize(targetWidth, maxD)
            val bitmap: Bitmap? = BitmapLoader.load(targetImageSize)
            bitmap ?: return null
            val done = saveBitmapAsJpeg(bitmap, targetFile)
            return if (done) targetFile else null
        }
        return targetFile
    }

    /**
     * Loads the native cover through Picasso in offline mode and writes it as JPEG, returning
     * false if either the load or the save fails.
     */
    private fun loadCoverToFile(url: String, file: File): Boolean {
        val targetImageSize = Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        val bitmap = BitmapLoader.load(targetImageSize) ?: return false
        // now we have bitmap, save to a file as JPEG
        val ok = saveBitmapAsJpeg(bitmap, file)
        if (!ok) {
            log(TAG, "problem saving file " + file.name)
            return false
        }
        return ok
    }

    private fun saveBitmapAsJpeg(bitmap: Bitmap, file: File): Boolean {
        // Creates the share folder, because the targets passed in live there and it may not exist
        // yet.
        getShareDir().mkdirs()

        val os = ByteArrayOutputStream()
        var ok = false
        // Compresses at quality 60 into memory. The bitmap is recycled right after, so callers
        // must not use it again.
        ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os)
        bitmap.recycle()
        os.flush()
        if (!ok) {
            return false
        }

        val data = os.toByteArray()
        val input = ByteArrayInputStream(data)
        // Writes the JPEG bytes through FileSaver into the file's parent folder under the file's
        // own name.
        ok = FileSaver.save(input, checkNotNull(file.parentFile), file.name)

        // close
        input.close()
        os.close()

        return ok
    }

    private fun resolveHost(): TaskFactory {
        return AppServices.dynamicLinks
    }

    companion object {
        private val TAG = "LandscapeCoverShareController"
    }
}
