package yo.lib.mp.window.edit

import rs.core.App
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.task.CompositeTask
import rs.lib.mp.bitmap.MpBitmap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask
import yo.lib.mp.window.WindowBase2

/**
 * One step of the landscape editor: the EditLandscapeController that shows it sets itself as host,
 * starts it and cancels it when another page takes its place.
 */
abstract class Page {
    lateinit var host: EditLandscapeController

    /**
     * Fires when the page ends by itself, with its error or null; the host then goes on to the next
     * page.
     */
    val onFinish = FunctionSignal<RsError?>()

    var isRunning = false
        private set

    open val showTitle = true
    open val showUpButton = true
    open val isNextButtonRequired = true

    fun start() {
        check(!isRunning) { "Page is running" }
        isRunning = true
        doStart()
    }

    fun cancel() {
        if (!isRunning) return
        isRunning = false
        doFinish()
    }

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }
}

// The wizard's native pages stand in this file while the window group is out of the build: a file of
// their own would enter the build before Page and EditLandscapeController.

/**
 * The wizard's first step: the photo from the camera, the gallery or a given file (the native
 * window loads it) becomes a new landscape of the user's own, a folder in the landscape repository
 * with the photo and a manifest, and opens on the window's screen.
 */
class NativePickPhotoPage(private val imageSource: WindowBase2.ImageSource) : Page() {
    override val showTitle = false
    override val isNextButtonRequired = false

    override fun doStart() {
        host.win.nativeUi.loadImage(imageSource, MpBitmap.BitmapFormat.RGBA) { photo ->
            App.mainThread().post { onPhotoLoaded(photo) }
        }
    }

    private fun onPhotoLoaded(photo: MpBitmap?) {
        if (!isRunning) return
        val jpeg = photo?.source
        if (jpeg == null) {
            onFinish.fire(RsError("error", "The photo could not be loaded"))
            return
        }
        host.photoJpg = photo
        host.maskPng = null
        val idTask = YoModel.landscapeManager.diskRepo.acquireNewId()
        idTask.onFinishSignal.once {
            App.mainThread().post { onIdAcquired(idTask.id, idTask.error, jpeg) }
        }
        idTask.start()
    }

    private fun onIdAcquired(landscapeId: String?, error: RsError?, jpeg: ByteArray) {
        if (!isRunning) return
        if (landscapeId == null) {
            onFinish.fire(error ?: RsError("error", "No folder for the landscape"))
            return
        }
        val manifest = LandscapeManifest()
        val info = LandscapeInfo(landscapeId)
        info.setManifest(manifest)
        // A landscape of the file repository is read from its folder, the path its file URL names.
        if (LandscapeInfo.isLocal(landscapeId)) info.localPath = landscapeId.removePrefix("file://")
        LandscapeInfoCollection.put(info)
        val repository = YoModel.landscapeManager.diskRepo
        val saveTask = CompositeTask()
        saveTask.add(repository.saveFile(landscapeId, jpeg, "photo.jpg", "image/jpeg"))
        saveTask.add(repository.saveFile(landscapeId, LandscapeManifestDiskLoadTask.MANIFEST_FILE, manifest.serializeToString()))
        saveTask.onFinishSignal.once {
            App.mainThread().post {
                if (!isRunning) return@post
                val saveError = saveTask.error
                if (saveError != null) {
                    onFinish.fire(saveError)
                    return@post
                }
                host.landscapeId = landscapeId
                host.openLandscape { e -> if (isRunning) onFinish.fire(e) }
            }
        }
        saveTask.start()
    }
}

/**
 * The wizard's sky step: the native sky cutout screen over the photo finds the sky and lets the
 * user mend it. The mask it hands back is kept beside the photo (mask.png) and the landscape is
 * shown again with it; back on that screen is the wizard's back.
 */
class NativeSkyCutoutPage : Page() {
    override val showTitle = false
    override val isNextButtonRequired = false

    override fun doStart() {
        val photo = checkNotNull(host.photoJpg)
        host.win.nativeUi.shareImage(host.requireLandscapeId(), photo, host.maskPng) { result, mask ->
            App.mainThread().post { onClosed(result as WindowBase2.DialogResult, mask as MpBitmap?) }
        }
    }

    private fun onClosed(result: WindowBase2.DialogResult, mask: MpBitmap?) {
        if (!isRunning) return
        if (result == WindowBase2.DialogResult.BACK) {
            host.onBackAction()
            return
        }
        host.maskPng = mask
        val png = mask?.source
        if (png == null) {
            onFinish.fire(null)
            return
        }
        val landscapeId = host.requireLandscapeId()
        val saveTask = YoModel.landscapeManager.diskRepo.saveFile(landscapeId, png, "mask.png", "image/png")
        saveTask.onFinishSignal.once {
            App.mainThread().post {
                if (!isRunning) return@post
                val error = saveTask.error
                if (error != null) {
                    onFinish.fire(error)
                    return@post
                }
                // The landscape is opened again, so that it shows the new sky.
                host.openLandscape { e -> if (isRunning) onFinish.fire(e) }
            }
        }
        saveTask.start()
    }
}
