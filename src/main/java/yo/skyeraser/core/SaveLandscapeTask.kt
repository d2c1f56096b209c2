/*
 * Saves a photo landscape on the app's task scope by choosing a StorageSaver at construction,
 * running it in doRun and copying the saved path onto the landscape info in doFinish. doStart runs
 * before the save. It requires photoData.landscapeInfo to be non-null and gives the default view a
 * horizon level of 500 when none is set, then hands over to the coroutine start. The saver's
 * result is kept in localPath between doRun and doFinish.
 */
package yo.skyeraser.core

import rs.core.App
import rs.core.RsError
import rs.core.task.CoroutineTask
import rs.core.task.TaskEvent
import rs.lib.RsSystemContext
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.skyeraser.core.save.DocumentStorageSaver
import yo.skyeraser.core.save.FileStorageSaver
import yo.skyeraser.core.save.StorageSaver
import yo.skyeraser.mp.core.PhotoData
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.skyeraser.mp.util.Logger

class SaveLandscapeTask(dirType: Int, private val photoData: PhotoData, customName: String?)
    : CoroutineTask(App.taskScope()) {
    private var localPath: String? = null
    private var saver: StorageSaver
    private var photoLandscapeHelper: PhotoLandscapeHelper

    init {
        // Dir type 0 picks by storage. Without SAF it uses FileStorageSaver with dir type 1. With
        // SAF and an initialized landscape storage it uses the document saver and also marks
        // photoData as document based. Otherwise it uses dir type 6. Any other dirType goes
        // straight to FileStorageSaver.
        saver = when (dirType) {
            0 -> {
                if (!StorageHolder.isSafAvailable()) {
                    FileStorageSaver(1, photoData, customName)
                }
                else if (YoStorage.landscapeStorage.isInitialized()) {
                    photoData.isDocumentBased = true
                    DocumentStorageSaver(photoData, customName)
                }
                else {
                    FileStorageSaver(6, photoData, customName)
                }
            }
            else -> FileStorageSaver(dirType, photoData, customName)
        }
        val context = RsSystemContext.getInstance().appContext
        photoLandscapeHelper = PhotoLandscapeHelper(context)
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        Logger.info("SaveLandscapeTask", "onPostExecute: result=%s", localPath)
        // Temporary photos never get localPath written back. DocumentStorageSaver.save returns
        // null, so a successful document save stores null here.
        if (isSuccess && !photoData.isTemporary) {
            photoData.landscapeInfo?.localPath = localPath
        }
    }

    override fun doRun() {
        Logger.info(TAG, "doInBackground")
        val t = System.currentTimeMillis()
        localPath = saver.save()
        // The savers catch exceptions and return instead of throwing in release builds, so failure
        // is read from isSuccess and turned into an error finish.
        if (!saver.isSuccess) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }
        Logger.info(TAG, "doInBackground: finished in %d ms", System.currentTimeMillis() - t)
    }

    override fun doStart() {
        val landscape = checkNotNull(photoData.landscapeInfo)
        val manifest = landscape.manifest
        val view = manifest.defaultView.manifest
        if (!view.isHorizonLevelSet()) {
            view.horizonLevel = 500f
        }
        super.doStart()
    }

    fun setUseAlternate(value: Boolean) {
        saver.setUseAlternate(value)
    }

    companion object {
        private const val TAG = "SaveLandscapeTask"
    }
}
