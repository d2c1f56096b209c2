/*
 * Chooses the repository implementation per category: the document-based one when the storage
 * access framework is available and landscape storage is initialized, otherwise the plain-file
 * one.
 */
package yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage

import rs.core.CoreConfig
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

object LandscapeRepositoryFactory {
    fun createRepository(categoryId: String): FileStorage {
        // The choice is made on every call. Both repositories get caching enabled, and their
        // debug-only naming follows CoreConfig.debug.
        val useDocuments = StorageHolder.isSafAvailable() && YoStorage.landscapeStorage.isInitialized()

        return if (useDocuments) {
            val repo = DocumentsLandscapeRepository(categoryId)
            repo.setCacheEnabled(true)
            repo.setDebugLabels(CoreConfig.debug)
            repo
        } else {
            val repo = FileLandscapeRepository(categoryId)
            repo.setCacheEnabled(true)
            repo.setSkyMasked(CoreConfig.debug)
            repo
        }
    }
}
