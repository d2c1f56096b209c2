package yo.lib.mp.model.storage

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import rs.core.Platform
import yo.lib.util.DocumentFileUtil

/**
 * Landscapes and photos behind content urls (the storage access framework).
 */
object UrlContent {
    /**
     * The url is a content url of a folder.
     */
    @JvmStatic
    fun isDirectory(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme != "content") return false
        return DocumentFile.fromTreeUri(Platform.getContext(), uri)?.isDirectory == true
    }

    /**
     * The file of the name in the folder of the content url, null when there is none.
     */
    @JvmStatic
    fun findFileInContentUrl(uri: Uri, name: String): DocumentFile? {
        val dir = DocumentFile.fromTreeUri(Platform.getContext(), uri) ?: return null
        return DocumentFileUtil.findChildOrFile(dir, name)
    }

    /**
     * The bytes behind the url, null when it can't be opened.
     */
    @JvmStatic
    fun loadBytes(uri: Uri): ByteArray? = Platform.getContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
