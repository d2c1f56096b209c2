package yo.landcape.ui.mp

import rs.core.file.UrlNameUtils
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeFileName {
    /**
     * The name of the landscape's own file: the last segment of its id, "Lake.yla" for
     * "file:///.../Lake.yla".
     */
    fun fileNameFor(info: LandscapeInfo): String =
        checkNotNull(UrlNameUtils.fileNameFromUrl(info.id)) { "No file name in ${info.id}" }
}
