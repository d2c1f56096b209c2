/*
 * Looks up children of Storage Access Framework DocumentFile directories. It first tries an exact
 * match with findFile, then scans listFiles comparing each lower-cased child name against name as
 * given, so the fallback only matches a name passed in lower case. findDocumentByUri maps a
 * document Uri back to an entry inside a landscape storage directory. On API 26+ it asks
 * DocumentsContract for the path, treats the second-to-last segment as the storage directory type
 * and the last as the child name, and resolves both through YoStorage. The file also filters
 * children by extension and finds or creates subdirectories.
 */
package yo.lib.util

import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import rs.core.Platform
import rs.core.p
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.util.Locale

object DocumentFileUtil {

    /**
     * An exact findFile hit is returned whatever its kind; only the fallback scan filters by kind
     * and compares case-insensitively.
     */
    private fun findChild(dir: DocumentFile, name: String, isFile: Boolean): DocumentFile? {
        p("DocumentFileUtil.find(), name=$name")
        dir.findFile(name)?.let {
            p("found")
            return it
        }
        val files = dir.listFiles()
        p("looking in files...")
        for (foundFile in files) {
            p("foundFile.name=" + foundFile.name)
            // With isFile true only files are considered; with false, every entry that is not a
            // file.
            if (foundFile.isFile != isFile) continue
            if (foundFile.name?.lowercase(Locale.getDefault()) == name) {
                p("found file")
                return foundFile
            }
        }
        p("looking in files finished, nothing found for $name in ${dir.uri}")
        return null
    }

    /** The child named exactly name, of any kind; failing that, a directory whose lower-cased name is name. */
    fun findChildOrDirectory(dir: DocumentFile, name: String): DocumentFile? {
        return findChild(dir, name, false)
    }

    /** The child named exactly name, of any kind; failing that, a file whose lower-cased name is name. */
    fun findChildOrFile(dir: DocumentFile, name: String): DocumentFile? {
        return findChild(dir, name, true)
    }

    fun findDocumentByUri(uri: Uri): DocumentFile? {
        val context = Platform.getAppContext()
        // DocumentsContract.findDocumentPath exists only from API 26, so older devices always get
        // null.
        if (Build.VERSION.SDK_INT < 26) {
            p("File not found because version is below Android O")
            return null
        }
        // Extract path parts for the child file.
        val fd = DocumentsContract.findDocumentPath(context.contentResolver, uri)
        val paths = fd?.path
        if (paths == null) {
            p("DocumentsContract.findDocumentPath() returns null for $uri")
            return null
        }
        if (paths.isEmpty()) {
            p("File not found because paths is empty for $uri")
            return null
        }
        // At least two segments are needed. For example, path [a, b, c] gives index 1, so b is the
        // storage type and c the child name. Because the empty case has already returned, only a
        // single-segment path reaches the negative branch.
        val storageDirIndex = paths.size - 2
        if (storageDirIndex < 0) {
            p("File not found because (storageDirIndex < 0), storageDirIndex=$storageDirIndex, paths.size=${paths.size}")
            if (paths.isNotEmpty()) {
                p("paths[0]=${paths[0]}")
            }
            return null
        }
        // Extract the storage directory type and the child name.
        val landscapeId = paths[storageDirIndex].substringAfterLast("/")
        val fileName = paths.last().substringAfterLast("/")
        // Find the storage directory of that type.
        val storageDir = LandscapeStorage.StorageDirType.fromValue(landscapeId) ?: return null
        val storageDirPath = YoStorage.landscapeStorage.findOrCreateDir(storageDir) ?: return null
        // Uses the directory variant, so a case-insensitive fallback match can only be a non-file
        // entry.
        return findChildOrDirectory(storageDirPath, fileName)
    }

    fun findDocumentByUrlString(urlString: String): DocumentFile? {
        val uri = Uri.parse(urlString)
        return findDocumentByUri(uri)
    }

    /**
     * Returns an empty list when listFiles gives null. The extension gets a leading dot and is
     * compared case-sensitively, so "png" matches "a.png" but not "a.PNG".
     */
    fun listFilesWithExtension(dir: DocumentFile, extension: String): List<DocumentFile> {
        val result: ArrayList<DocumentFile> = ArrayList()
        val children = dir.listFiles()
        if (children != null) {
            for (child in children) {
                if (child.isDirectory) continue
                if (!child.isFile) continue
                if (child.name!!.endsWith(".$extension")) result.add(child)
            }
        }
        return result
    }

    /**
     * Uses the same two-step lookup as findChildOrDirectory and creates the directory only when
     * both steps miss. An exact findFile hit is returned even if it is a file. createDirectory can
     * return null.
     */
    fun findOrCreateDirectory(parentDir: DocumentFile, name: String): DocumentFile? {
        parentDir.findFile(name)?.let {
            return it
        }
        val files = parentDir.listFiles()
        for (foundFile in files) {
            if (!foundFile.isDirectory) continue
            val foundName = foundFile.name!!.lowercase(Locale.getDefault())
            if (foundName == name) {
                return foundFile
            }
        }
        return parentDir.createDirectory(name)
    }

}
