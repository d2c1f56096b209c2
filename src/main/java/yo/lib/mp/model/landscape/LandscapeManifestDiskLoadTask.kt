package yo.lib.mp.model.landscape

import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import rs.core.App
import rs.core.Platform
import rs.core.RsError
import rs.core.task.CoroutineTask
import yo.lib.mp.model.storage.UrlContent

/**
 * Reads the manifest (landscape.ywlj) of a landscape on this device: in its folder, in its
 * landscape file (.yla, a zip archive), or in its folder or file behind a content url. [result] stays null
 * when there is none. A landscape built into the app has its manifest in the app's assets.
 */
class LandscapeManifestDiskLoadTask(private val landscapeId: String) : CoroutineTask(App.taskScope()) {
    var result: LandscapeManifest? = null
        private set

    override fun doRun() {
        try {
            result = read()
        } catch (e: Exception) {
            errorFinish(RsError("error", e, "manifest not read, id=$landscapeId"))
        }
    }

    private fun read(): LandscapeManifest? {
        if (NativeLandscapeIds.isNative(landscapeId)) return readNative(landscapeId)
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            val uri = Uri.parse(landscapeId)
            // A landscape file (.yla) behind the url is a zip archive, as on a path.
            if (uri.lastPathSegment?.endsWith(".yla") == true) {
                ZipInputStream(Platform.getContext().contentResolver.openInputStream(uri) ?: return null).use { zip ->
                    while (true) if ((zip.nextEntry ?: return null).name == MANIFEST_FILE) return LandscapeManifestIo.loadJson(zip)
                }
            }
            val file = UrlContent.findFileInContentUrl(Uri.parse(landscapeId), MANIFEST_FILE) ?: return null
            return UrlContent.loadBytes(file.uri)?.let { LandscapeManifest.parse(it.decodeToString()) }
        }
        val file = File(landscapeId.removePrefix("file://"))
        if (file.isDirectory) {
            val manifest = File(file, MANIFEST_FILE)
            return if (manifest.isFile) LandscapeManifest.parse(manifest.readText()) else null
        }
        if (!file.isFile) return null
        ZipFile(file).use { zip ->
            val entry = zip.getEntry(MANIFEST_FILE) ?: return null
            return zip.getInputStream(entry).use { LandscapeManifestIo.loadJson(it) }
        }
    }

    companion object {
        const val MANIFEST_FILE = "landscape.ywlj"

        /**
         * The manifest of a landscape built into the app, in its asset folder (landscape/<shortId>,
         * as Landscape.getDirUrl names it); null for any other id.
         */
        internal fun readNative(landscapeId: String): LandscapeManifest? {
            val shortId = NativeLandscapeIds.findShortId(landscapeId) ?: return null
            return Platform.getContext().assets.open("landscape/$shortId/$MANIFEST_FILE").use { LandscapeManifestIo.loadJson(it) }
        }
    }
}
