/*
 * Reports whether a landscape name is already taken in the SAF storage folder by looking up its
 * file name in the MY directory. That directory is found or created on construction, and
 * construction throws if it is unavailable.
 */
package yo.skyeraser.viewmodel

import androidx.documentfile.provider.DocumentFile

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.skyeraser.mp.core.PhotoLandscapeHelper

/** Checks if the name is in use in SAF folder */
internal class SafLandscapeNames : StringPredicate {

    private val dir: DocumentFile = YoStorage.landscapeStorage
        .findOrCreateDir(LandscapeStorage.StorageDirType.MY)
        ?: throw Exception("Problem accessing my dir")

    override fun accepts(landscapeName: String): Boolean {
        val documentFileName = PhotoLandscapeHelper.toLandscapeFileName(landscapeName)
        return dir.findFile(documentFileName) != null
    }
}
