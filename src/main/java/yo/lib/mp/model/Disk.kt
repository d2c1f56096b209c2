package yo.lib.mp.model

import rs.core.file.DirectoryPath
import rs.core.file.FilePaths

/**
 * The app's landscape folders on this device, by type: 1 the user's own (older place),
 * 4 imported, 6 the user's own (landscape/my, where PhotoLandscapeHelper saves them); other types
 * get a folder named by their number.
 */
object Disk {
    @JvmStatic
    fun getStoragePath(): String = "landscapes"

    @JvmStatic
    fun getStorageDirPath(type: Int): String {
        if (type == 6) return FilePaths.getRootDirectory() + "/landscape/my"
        val name = when (type) {
            1 -> "my"
            4 -> "imported"
            else -> type.toString()
        }
        return FilePaths.getRootDirectory() + "/" + getStoragePath() + "/" + name
    }

    @JvmStatic
    fun getStorageDir(type: Int): DirectoryPath = DirectoryPath(getStorageDirPath(type))
}
