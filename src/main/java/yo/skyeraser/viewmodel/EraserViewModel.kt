/*
 * Holds the editor state for one photo landscape: the PhotoData being edited, at most one load
 * task and one save task, and the callbacks the UI sets. loadLandscape and saveLandscape each
 * refuse to start while their task field is non-null; isLoadingLandscape and isSaving read those
 * fields. A save takes one of three paths. A new landscape with no source first searches for a
 * free name and then chains a SaveLandscapeTask. An archive-like source goes through a single
 * SaveLandscapeTask. Any other source has its manifest and mask PNG written into its existing
 * folder by a CompositeTask of successive steps. onCleared drops callbacks and observables, and
 * disposes the photo data unless it must outlive the view model.
 */
package yo.skyeraser.viewmodel

import android.graphics.Bitmap
import android.os.Bundle

import androidx.lifecycle.ViewModel

import java.io.ByteArrayOutputStream

import rs.core.RsError
import rs.core.event.Event
import rs.core.event.Observable
import rs.core.file.DirectoryPath
import rs.core.locale.LocaleManager
import rs.core.log
import rs.core.task.BaseTask
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

import yo.core.options.PrefsStore
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage
import yo.skyeraser.activity.PhotoAndMaskLoadTask
import yo.skyeraser.core.SaveLandscapeTask
import yo.skyeraser.mp.core.PhotoData
import yo.skyeraser.mp.viewmodel.EditorScreen
import yo.viewmodel.Notice

class EraserViewModel : ViewModel() {
    var onLandscapeLoaded: ((PhotoData?) -> Unit)? = null
    private var loadTask: PhotoAndMaskLoadTask? = null
    private var previousLandscape: PhotoData? = null
    /**
     * Non-null only while a save runs. onSaveFinish and disposeLandscape clear it, and isSaving
     * and saveState read it.
     */
    private var saveTask: CompositeTask? = null
    /**
     * Passed to FindAvailableLandscapeName.createStorage and SaveLandscapeTask. saveLandscape and
     * onSaveFinish reset it to 0, and with 0 createStorage chooses storage by SAF availability.
     */
    private var landscapeType = 0
    var photoData: PhotoData? = null
    var onNavigate: ((EditorScreen) -> Unit)? = null
    var onBack: (() -> Unit)? = null
    @JvmField
    var onDoneClick: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null
    @JvmField
    var onError: ((Notice) -> Unit)? = null
    @JvmField
    var onSaved: ((isSuccess: Boolean) -> Unit)? = null
    @JvmField
    val saving = Observable(false)
    var navigation = Observable<EditorScreen?>(null)

    /**
     * Only the "param_remove_source" flag is read from it, when the copy task is built.
     */
    private var params: Bundle = Bundle()
    private val findNameListener = { e: Event -> onFindLandscapeNameFinish(e) }


    /**
     * Runs when the save finishes, but only if observeSaveTask was called. It disposes the edited
     * photo data and clears saveTask.
     */
    private fun disposeLandscape(it: TaskEvent) {
        photoData?.dispose()
        saveTask = null
    }

    /**
     * The result may be null and is passed to the UI as is. Clearing loadTask afterwards lets
     * loadLandscape run again.
     */
    private fun onLandscapeLoaded(loadTask: PhotoAndMaskLoadTask, e: TaskEvent) {
        log("AuthorLandscape.EraserViewModel", "landscape loaded: ${loadTask.compute()?.id()}, ${loadTask.compute()}")
        onLandscapeLoaded?.invoke(loadTask.compute())
        this.loadTask = null
    }

    private fun createSaveTask(): Task2 {
        val photoData = checkNotNull(photoData)
        // The source landscape's id takes precedence over the info id. If neither exists,
        // checkNotNull throws.
        val sourceLandscapeId = photoData.source?.id()?.let {
            log("AuthorLandscape.EraserViewModel", "saveExistingLandscape: sourceLandscapeId=${it}")
            it
        } ?: checkNotNull(photoData.landscapeInfo?.id)
        val isArchive = sourceLandscapeId.startsWith("file://").let { result->
            if (result) {
                DirectoryPath(sourceLandscapeId).exists().not()
            }
            else {
                sourceLandscapeId.startsWith("content://")
                    .let { uriResult ->
                        if (uriResult) {
                            UrlContent.isDirectory(sourceLandscapeId).not()
                        }
                        else result
                    }
            }
        }
        log("AuthorLandscape.EraserViewModel", "saving landscape isArchive=$isArchive ")
        if (isArchive) {
            return SaveLandscapeTask(0, photoData, null)
        }
        val result = CompositeTask()
        // Prefers the registered info for this id and falls back to the photo's own info.
        val info = LandscapeInfoCollection.getOrNull(sourceLandscapeId) ?: checkNotNull(photoData.landscapeInfo)
        val manifest = info.manifest
        // Clearing wasSkyAutoMasked means a later navigateToEdit opens this landscape directly
        // instead of making a temporary copy.
        manifest.modifySealed {
            clearSkyAutoMask(manifest)
        }
        // Flags the manifest in the delta before apply.
        info.requestDelta().manifest = true
        info.apply()
        // First step: the serialized manifest is written as landscape.ywlj.
        result.add(YoModel.landscapeManager.diskRepo.saveFile(sourceLandscapeId, "landscape.ywlj", info.manifest.serializeToString()))
        val maskSaveTask = createMaskTask()
        // The mask write is added only when compression finishes, so it can use the bytes, and it
        // is appended after that step.
        maskSaveTask.onFinishSignal.listen {
            saveMask(maskSaveTask, sourceLandscapeId, result, it)
        }
        result.add(maskSaveTask, false, "successive")
        return result
    }

    private fun saveMask(
        maskSaveTask: BaseTask,
        sourceLandscapeId: String,
        result: CompositeTask,
        e: TaskEvent
    ) {
        log("AuthorLandscape", "compressing mask success=${maskSaveTask.isSuccess}")
        // When there is no mask bitmap or compression failed, no mask file is written and the
        // composite finishes with the earlier steps only.
        if (!maskSaveTask.isSuccess || maskSaveTask.compute() == null) return

        val task = YoModel.landscapeManager.diskRepo.saveFile(
            sourceLandscapeId,
            checkNotNull(maskSaveTask.compute()) as ByteArray, "mask.png", "image/png"
        )
        task.onStartSignal.listen { onMaskSaveStart(it) }

        result.add(task, false, "successive")
    }

    private fun onMaskSaveStart(it: TaskEvent) {
        log("AuthorLandscape", "save mask task started")
    }

    private fun clearSkyAutoMask(manifest: LandscapeManifest) {
        val view = manifest.defaultView
        view.manifest.wasSkyAutoMasked = false
    }

    /**
     * Resets all save state first, so a new save can start even from the callbacks. On failure it
     * shows a translated "Error" notice and goes back; on success it reports true through onSaved.
     */
    private fun onSaveFinish(result: CompositeTask, context: EraserViewModel, e: TaskEvent) {
        log("AuthorLandscape.EraserViewModel", "saveLandscape: success=${result.isSuccess}")
        context.saveTask = null
        context.landscapeType = 0
        context.saving.value = false
        if (!result.isSuccess) {
            context.onError?.invoke(Notice(LocaleManager.translate("Error"), true))
            context.onBack?.invoke()
            return
        }
        context.onSaved?.invoke(result.isSuccess)
    }

    /**
     * Compresses photoData.mask to PNG; the quality argument has no effect for lossless PNG.
     * compute returns null when there is no mask or compression failed, and only a failure sets
     * error.
     */
    private fun createMaskTask(): BaseTask {

        return object : BaseTask() {
            var bytes: ByteArray? = null
            override fun doRun() {
                photoData?.mask?.let {bitmap->
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                        error = RsError("error", "Compressing failed")
                        return
                    }
                    byteArrayOutputStream.flush()
                    bytes = byteArrayOutputStream.toByteArray()
               }
            }

            override fun compute(): ByteArray? {
               return bytes
            }
        }
    }


    /**
     * ROTATE and SKY_EDITOR have a following screen; any other value throws.
     */
    private fun navigate(editorScreen: EditorScreen) {
        val nextScreen: EditorScreen = when (editorScreen) {
            EditorScreen.ROTATE -> EditorScreen.SKY_EDITOR
            EditorScreen.SKY_EDITOR -> EditorScreen.PROPERTIES
            else -> throw IllegalArgumentException("No next screen for $editorScreen")
        }
        navigation.value = nextScreen
    }

    /**
     * The search task has already finished when this runs. The chosen name is written into a copy
     * of the manifest, which replaces the info's manifest, and the copy task is appended to the
     * pending save composite.
     */
    private fun onFindLandscapeNameFinish(e: Event) {
        val task = (e as TaskEvent).task as FindAvailableLandscapeName
        log("AuthorLandscape.EraserViewModel", "onFindLandscapeNameFinish: name=${task.compute()}")
        // A null name means the search ended in error, and nothing more is appended.
        val name = task.compute() ?: return
        val foundNumber = task.foundNumber
        val result = checkNotNull(saveTask)
        val photoData = checkNotNull(photoData)
        val info = checkNotNull(photoData.landscapeInfo)
        val manifest = info.manifest.copy()
        manifest.name = name
        info.setManifest(manifest)
        val copyTask = SaveLandscapeTask(landscapeType, photoData, name)
        copyTask.setUseAlternate(params.getBoolean("param_remove_source", false))
        // The counter is stored only after a successful copy, so a failed save does not use up the
        // number. For example, with counter 4, p5 is found and saved, the counter becomes 5, and
        // the next search starts at p6.
        copyTask.onFinishSignal.listen {
            onCopyFinish(copyTask, foundNumber, it)
        }
        result.add(copyTask, false, "successive")
    }

    private fun onCopyFinish(
        task: SaveLandscapeTask,
        number: Long,
        it: TaskEvent
    ) {
        if (task.isSuccess) {
            PrefsStore.setSavedAuthorLandscapeCounter(number)
        }
    }

    // Public API for UI
    fun onEditClick() {
        onDoneClick?.invoke()
    }

    /**
     * When the default view was sky-auto-masked, photoData is replaced by a temporary copy whose
     * source is the original, so undoEdits can return to it. The copy keeps the photo fields,
     * orientation transforms and each view's horizon level with wantSky set; other view settings
     * are dropped. Otherwise the editor opens on the photo as is.
     */
    fun navigateToEdit() {
        log("AuthorLandscape.EraserViewModel", "onNavigateToEdit")
        val photoData = photoData
        if (photoData == null) return
        val info = checkNotNull(photoData.landscapeInfo)
        val view = info.manifest.defaultView
        if (view.manifest.wasSkyAutoMasked) {
            photoData.prepareEdit()
            this.photoData = createTemporaryCopy(photoData)
            val newLandscape = this.photoData!!
            newLandscape.uri = photoData.uri
            newLandscape.photoName = photoData.photoName
            newLandscape.width = photoData.width
            newLandscape.height = photoData.height
            newLandscape.photoRotation = photoData.photoRotation
            val manifest = info.manifest
            val newInfo = checkNotNull(newLandscape.landscapeInfo)
            val myManifest = newInfo.manifest.copy()
            myManifest.views.clear()
            for (view in manifest.views) {
                val newView = LandscapeViewInfo(null)
                newView.manifest.wantSky = true
                newView.manifest.horizonLevel = view.manifest.horizonLevel
                myManifest.views.add(newView)
            }

            for (orientation in arrayOf(LandscapeInfo.PORTRAIT, LandscapeInfo.LANDSCAPE)) {
                newInfo.getOrientationInfo(orientation).transform = info.getOrientationInfo(orientation).transform
            }
            newInfo.setManifest(myManifest)
        }

        onNavigate?.invoke(EditorScreen.SKY_EDITOR)
    }

    fun cancel() {
        onBack?.invoke()
    }

    /**
     * Marking requiresBackup keeps onCleared from disposing a photo that has a mask, so the
     * parcelled data stays usable.
     */
    fun saveState(outState: Bundle, requiresBackup: Boolean) {
        log("AuthorLandscape.EraserViewModel", "onSaveInstanceState: requiresBackup=$requiresBackup")
        if (requiresBackup) {
            photoData?.apply { this.requiresBackup = true }
        }
        outState.putParcelable("extra_photo_data", photoData)
        outState.putBoolean("extra_is_saving", isSaving)
    }

    fun setParams(params: Bundle) {
        this.params = params
    }

    /**
     * Does nothing when no save is running.
     */
    fun observeSaveTask() {
        saveTask?.onFinishSignal?.listen { disposeLandscape(it) }
    }

    /**
     * The host went to the background. The load and save tasks run on, so that a save outlives
     * the screen (see observeSaveTask); nothing is paused.
     */
    fun onStopped() {
    }

    fun onTaskFinished() {

    }

    /**
     * Throws IllegalStateException if a load is already running, and requires photoData to be set.
     */
    fun loadLandscape(width: Int, failOnEmpty: Boolean) {
        if (loadTask != null) error("Task already running")
        val photoData = checkNotNull(photoData)
        val task = PhotoAndMaskLoadTask(photoData, width, failOnEmpty)
        loadTask = task
        task.onFinishSignal.listen {
            onLandscapeLoaded(task, it)
        }
        task.start()
    }

    fun saveLandscape() {
        log("AuthorLandscape.EraserViewModel", "saveLandscape")
        if (saveTask != null) error("Save task already running")
        landscapeType = 0
        // Called for its side effect: an unavailable SAF storage folder is forgotten before any
        // name search.
        checkStorage()
        val photoData = checkNotNull(photoData)

        // Only a new landscape without a source needs a fresh name; edits of an existing landscape
        // reuse its id.
        val needFindingFile =
            photoData.isNewLandscape() && photoData.source == null

        saving.value = true
        val result = CompositeTask()
        if (needFindingFile) {
            // Only the search is added now; onFindLandscapeNameFinish appends the actual save once
            // a name is known.
            val findNameTask = FindAvailableLandscapeName(FindAvailableLandscapeName.createStorage(landscapeType))
            findNameTask.onFinishSignal.listen(this.findNameListener)
            result.add(findNameTask, false, "successive")
        } else {
            result.add(createSaveTask())
        }
        saveTask = result

        result.onFinishSignal.listen {
            onSaveFinish(result, this, it)
        }


        result.start()
    }

    /**
     * Goes back to the source set by createTemporaryCopy and disposes the temporary copy. Does
     * nothing when there is no source.
     */
    fun undoEdits() {
        val original = photoData?.source ?: return
        photoData?.dispose()
        photoData = original
    }

    override fun onCleared() {
        navigation.dispose()
        onClose = null
        onError = null
        onSaved = null
        onDoneClick = null
        onBack = null
        saving.dispose()
        photoData?.let {
            // The photo is kept while a save runs, or when it has a mask and was marked for backup
            // in saveState.
            if (isSaving.not() && (it.mask == null || !it.requiresBackup)) {
                it.dispose()
            }
        }
        previousLandscape?.dispose()
        onLandscapeLoaded = null
    }

    fun isLoadingLandscape() = loadTask != null
    val isSaving get() = saveTask != null

    fun onBackPressed(): Boolean {
        onBack?.invoke()
        return true
    }

    fun navigateForward(screen: EditorScreen) {
        log("AuthorLandscape.EraserViewModel", "onForwardClick: $screen")
        navigate(screen)
    }

    fun back() {
        onBack?.invoke()
    }

    /**
     * Returns false only when SAF is available but its storage folder is not. In that case the
     * folder is forgotten.
     */
    private fun checkStorage(): Boolean {
        if (StorageHolder.isSafAvailable()) {
            val storage: LandscapeStorage = YoStorage.landscapeStorage
            if (!storage.isStorageDirAvailable()) {
                storage.forgetCurrentStorageFolder()
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * The copy has the id "#temp" and type "picture", keeps the source's name, and references
         * the source landscape.
         */
        fun createTemporaryCopy(sourceLandscape: PhotoData): PhotoData =
            PhotoData(
                LandscapeInfo("#temp").apply {
                    setManifest(LandscapeManifest().apply {
                        type = "picture"
                        name = checkNotNull(sourceLandscape.landscapeInfo).manifest.name
                    })
                },
                sourceLandscape
            )
    }
}
