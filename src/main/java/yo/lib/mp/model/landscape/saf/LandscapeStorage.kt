/*
 * Resolves and caches the folder layout inside the SAF tree the user granted: a "YoWindow" folder,
 * holding "my" and "imported" subfolders, which is either the granted root itself when it has that
 * name or a child created under it. The tree URI string persists in
 * GeneralOptions.storageYoWindowFolder. initializeWithUri takes a persistable permission, stores
 * the URI and builds the layout, while forgetCurrentStorageFolder clears the URI and releases the
 * permission; each of them notifies LandscapeStorageNotifier when it completes. initDirs fills the
 * cached StorageFiles, which getDir reads without querying the provider, so getDir returns null
 * until initDirs has succeeded once.
 */
package yo.lib.mp.model.landscape.saf

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import rs.core.Platform
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.PermissionHelper
import rs.core.util.CoreUtil
import rs.lib.android.util.StorageUtil
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage
import yo.lib.util.DocumentFileUtil

class LandscapeStorage: LandscapeStorageAccess() {

  /**
   * Each value is a folder's display name. fromValue returns null for an unknown name, while the
   * companion's fromString throws instead.
   */
  enum class StorageDirType(val value: String) {
    YOWINDOW("YoWindow"), MY("my"), IMPORTED("imported");

    companion object {
      fun fromValue(value: String): StorageDirType? {
        for (type in values()) {
          if (type.value == value) return type
        }
        return null
      }
    }
  }

  private class StorageFiles {
    var yoWindowDir: DocumentFile? = null
    var authorDir: DocumentFile? = null
    var importedDir: DocumentFile? = null
  }

  private val context: Context = Platform.context
  private var storageFiles: StorageFiles? = null
  private var isDirectoriesInitialized = false

  /**
   * Resolves every folder again from the provider on each call, creating any that are missing. It
   * returns null when no URI is stored, the root cannot be opened, or a folder cannot be found or
   * created; on any such failure the cached storageFiles is left as it was.
   */
  private fun initDirs(): StorageFiles? {
    val files = StorageFiles()
    val uriString = getStorageUri() ?: return null

    // isDirectoriesInitialized only gates this log line, so the URI is logged after each reset
    // rather than on every call.
    if (!isDirectoriesInitialized) {
      // additional logging
      p(LOG_TAG, "initDirs: $uriString")
    }

    val rootDir = DocumentFile.fromTreeUri(context, Uri.parse(uriString))
    if (rootDir == null) {
      severe("Problem opening root dir document file")
      return null
    }
    // For example, a granted folder named "YoWindow" is used directly, while a granted "Documents"
    // folder gets a "YoWindow" child created under it.
    if (rootDir.name == StorageDirType.YOWINDOW.value) {
      files.yoWindowDir = rootDir
      p(LOG_TAG, "initDirs: using root dir as YoWindow folder")
    } else {
      files.yoWindowDir = DocumentFileUtil.findOrCreateDirectory(rootDir, StorageDirType.YOWINDOW.value)
      if (files.yoWindowDir == null) {
        severe("Error creating YoWindow dir (mkdir)")
        return null
      }
    }

    val yoWindowDirFinal = files.yoWindowDir ?: return null

    files.authorDir = DocumentFileUtil.findOrCreateDirectory(yoWindowDirFinal, StorageDirType.MY.value)
    files.importedDir = DocumentFileUtil.findOrCreateDirectory(yoWindowDirFinal, StorageDirType.IMPORTED.value)

    if (files.authorDir == null || files.importedDir == null) {
      // Records both folder URIs for crash reports; a folder that could not be resolved is
      // recorded as the text "null".
      CrashReporter.setString("my_dir", files.authorDir?.uri.toString())
      CrashReporter.setString("imported_dir", files.importedDir?.uri.toString())
      severe("Failed to find or create a landscape dir")
      return null
    }

    isDirectoriesInitialized = true
    storageFiles = files
    return storageFiles
  }

  /**
   * Reads only the cache and never touches the provider, so it returns null before the first
   * successful initDirs.
   */
  private fun getDir(type: StorageDirType): DocumentFile? {
    if (storageFiles != null) {
      return when(type) {
        StorageDirType.MY -> storageFiles!!.authorDir
        StorageDirType.IMPORTED -> storageFiles!!.importedDir
        StorageDirType.YOWINDOW -> storageFiles!!.yoWindowDir
      }
    }
    return null
  }

  // Utility functions.
  fun checkDirType(uri: String, type: StorageDirType): Boolean {
    // Matches by substring, so any document URI inside the folder of the given type also counts as
    // that type.
    if (GeneralOptions.storageYoWindowFolder == null) {
      return false
    }
    // On a cache miss it falls back to findOrCreateDir, which rebuilds the whole cache through
    // initDirs.
    var dir = getDir(type)
    if (dir == null) {
      dir = findOrCreateDir(type)
      if (dir == null) {
        return false
      }
    }
    val dirUri = dir.uri.toString()
    return uri.contains(dirUri)
  }

  fun findOrCreateDir(dirType: StorageDirType): DocumentFile? {
    // Each call runs initDirs, so each call queries the provider and may create folders.
    if (initDirs() == null) {
      return null
    }
    return getDir(dirType)
  }

  // Implementation of contract functions.
  override fun forgetCurrentStorageFolder() {
    // Does nothing when no folder is stored, so no notification is dispatched in that case.
    val uriString = getStorageUri() ?: return
    p(LOG_TAG, "forgetCurrentStorageFolder: $uriString")

    GeneralOptions.storageYoWindowFolder = null
    isDirectoriesInitialized = false
    val uri = Uri.parse(uriString)
    PermissionHelper.releaseUriPermission(context, uri)

    LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
  }

  override fun getStorageUri(): String? {
    return if (GeneralOptions.storageYoWindowFolder == null) null else GeneralOptions.storageYoWindowFolder
  }

  @SuppressLint("NewApi")
  override fun initializeWithUri(uri: String) {
    CoreUtil.initialize()

    val treeUri = Uri.parse(uri)
    // take r/w persistable permission to the uri
    PermissionHelper.takeUriPermission(context, treeUri)
    // The URI stored below is the one taken from the DocumentFile, not the raw input string.
    val documentFile = DocumentFile.fromTreeUri(context, treeUri)

    if (documentFile != null) {
      GeneralOptions.storageYoWindowFolder = documentFile.uri.toString()
    }
    // Resetting the flag makes the next initDirs log the new URI.
    isDirectoriesInitialized = false

    val files = initDirs()
    if (files == null) {
      severe("initializeWithUri: can not access storage dir")
      // When the layout cannot be built, the stored URI is cleared, so isInitialized reports false
      // afterwards, and no change notification is sent.
      GeneralOptions.storageYoWindowFolder = null
      return
    }

    LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
  }

  override fun isInitialized(): Boolean {
    // Requires SAF support, a stored URI and a read/write permission that is still held, so a
    // revoked grant reads as not initialized.
    if (!YoStorage.isSafAvailable) {
      return false
    }
    val uriString = GeneralOptions.storageYoWindowFolder
    val uri = if (uriString != null) Uri.parse(uriString) else null
    return uri != null && PermissionHelper.hasUriReadWritePermission(context, uri)
  }

  override fun isStorageDirAvailable(): Boolean {
    if (!isInitialized()) {
      return false
    }
    // Goes beyond isInitialized by resolving or creating the folder layout, which may write to the
    // tree.
    return findOrCreateDir(StorageDirType.YOWINDOW) != null
  }

  override fun isUsingPrimaryStorageRoot(): Boolean {
    if (GeneralOptions.storageYoWindowFolder == null) {
      return false
    }
    // After URL-decoding, a tree URI for the primary volume's root contains
    // "tree/primary:/document/primary:". That part is rewritten to "root/primary" so the result
    // can be compared with the platform's primary root URI.
    val uri = Uri.parse(
      decode(checkNotNull(GeneralOptions.storageYoWindowFolder)).
        replace("tree/primary:/document/primary:", "root/primary"))
    val primaryRootUri = StorageUtil.getPrimaryRootUri(Platform.context)
    return uri == primaryRootUri
  }

  companion object {
    const val LOG_TAG = "AuthorLandscape.LandscapeStorage"

    /**
     * Falls back to the input unchanged if the encoding is not supported, so callers always get a
     * string.
     */
    fun decode(str: String): String {
      return try {
        URLDecoder.decode(str, "utf-8")
      } catch (e1: UnsupportedEncodingException) {
        str
      }
    }

    /**
     * Unlike StorageDirType.fromValue, this throws IllegalArgumentException for an unknown name
     * instead of returning null.
     */
    fun fromString(value: String): StorageDirType {
      for (type in StorageDirType.values()) {
        if (type.value == value) {
          return type
        }
      }
      throw IllegalArgumentException("Unknown value $value")
    }
  }
}
