/*
 * Deletes a landscape's file and then clears Picasso's cached images for it. One function takes a
 * list item's file URI, and the other looks up the file through FileLandscapeRepository.
 */
@file:JvmName("LandscapeItemUtil")

package yo.landcape.ui.mp.organizer.viewmodel.util

import rs.core.file.DirectoryPath

import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage.FileLandscapeRepository
import yo.lib.PicassoCacheInvalidator
import yo.lib.mp.model.landscape.LandscapeInfo

/** From Java: LandscapeItemUtil.release, for an item the list removed. */
@JvmName("release")
fun deleteItemFiles(item: LandscapeItem) {
    val path = checkNotNull(item.uri).replace("file://", "")
    val file = DirectoryPath(path)
    file.delete()
    PicassoCacheInvalidator.invalidateFile(file)
}

fun deleteLandscapeFiles(info: LandscapeInfo) {
    val file = FileLandscapeRepository.getLandscapeFile(info)
    file.delete()
    PicassoCacheInvalidator.invalidateFile(file)
}
