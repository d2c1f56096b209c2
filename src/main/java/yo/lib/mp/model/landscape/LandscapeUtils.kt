package yo.lib.mp.model.landscape

import rs.core.file.DirectoryPath
import yo.lib.mp.model.Disk

object LandscapeUtils {
    /**
     * The folder of the landscapes the user made, where new ones are created (storage type 6).
     */
    fun getAuthoredLandscapesDir(): DirectoryPath = Disk.getStorageDir(6)
}
