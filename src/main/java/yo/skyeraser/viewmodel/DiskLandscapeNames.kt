/*
 * Answers whether a landscape name already has a file in a local directory. The directory is
 * resolved from the landscape type and is created when the object is built.
 */
package yo.skyeraser.viewmodel

import java.io.File

import rs.core.Platform

import yo.skyeraser.mp.core.PhotoLandscapeHelper

/** Checks if the name is in use in disk directory */
internal class DiskLandscapeNames(landscapeType: Int) : StringPredicate {

    private val dir: File = run {
        val landscapeHelper = PhotoLandscapeHelper(Platform.context)
        File(landscapeHelper.getDirectoryPath(landscapeType)).apply {
            // If the directory is missing and cannot be created, construction throws, so a
            // predicate never exists without a usable directory.
            if (!exists() && !mkdirs()) {
                throw Exception("Problem accessing my dir")
            }
        }
    }

    override fun accepts(landscapeName: String): Boolean {
        val fileName = PhotoLandscapeHelper.toLandscapeFileName(landscapeName)
        return File(dir, fileName).exists()
    }
}
