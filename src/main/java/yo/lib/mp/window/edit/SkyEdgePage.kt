/*
 * Runs the sky edge editing page: a slider from 0 to 1 sets the landscape's mask blur radius and
 * scale, and each change re-masks the landscape photo on a worker thread. doGlStart must run
 * first: it creates the bitmap loader, wires the slider, and adds the slider strip and a row of
 * buttons to the screen. doGlFinish undoes each of these steps. A slider change writes new values
 * into the landscape manifest on the main thread, then starts a PhotoMaskerTask; if one is already
 * running, it sets a pending flag so that one more run follows when the current one finishes. On
 * success, the task hands the loaded bitmap to the photo view's texture.
 */
package yo.lib.mp.window.edit

import rs.core.App
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.task.CoroutineTask
import rs.core.task.TaskEvent
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.StyledSkin
import rs.lib.mp.pixi.Quad
import rs.lib.mp.ui.ContentControl
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.photo.PhotoBitmapLoader
import yo.lib.mp.gl.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.ui.Slider
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyEdgePage : GlPage(LocalizedStrings.translate("Sky edge")) {
    companion object {
        const val MIN_BLUR_SCALE = 0.1f
    }

    private var _photoMasker: PhotoBitmapLoader? = null

    /**
     * Throws IllegalStateException outside the span from doGlStart to doGlFinish, because
     * doGlFinish nulls the backing field.
     */
    private val photoMasker: PhotoBitmapLoader
        get() = checkNotNull(_photoMasker)

    /**
     * Set when the slider changes while a task is in flight, so any number of changes during one
     * run collapse into a single follow-up run.
     */
    private var isPhotoUpdatePending = false

    /**
     * Non-null while a task is in flight; the task's finish callback clears it.
     */
    private var photoMaskerTask: PhotoMaskerTask? = null


    /**
     * Built once on first use and reused across every start and finish cycle of the page.
     */
    private val sliderContainer by lazy {
        val result = ContentControl(Slider())
        result.init()
        result.name = "skyEdgeContainer"
        // A plain opaque background, the same when pressed or hovered.
        val tb = StyledSkin(Quad())
        tb.setColorValue(0x27485D)
        tb.setAlphaValue(1f)
        result.setBackgroundSkin(tb)
        result
    }

    private fun createSecondaryButton(): ButtonWidget {
        val result = ButtonWidget()
        result.name = "action-button"
        result.init()
        (result.defaultSkin as StyledSkin).setColorValue(0x509265)
        result.fontStyle = host.win.glView.stage.ui.controlStyle.smallFontStyle
        return result
    }

    private val horizonButton by lazy {
        val result = createSecondaryButton()
        result.ensureLabel().text = LocalizedStrings.translate("Horizon Level")
        result.clickEvent.add {
            rs.core.log("Horizon page")
            App.mainThread().post { host.pushPage(host.horizonPage) }
        }
        result
    }

    private val eraseSkyManuallyButton by lazy {
        val result = createSecondaryButton()
        result.ensureLabel().text = LocalizedStrings.translate("Erase the sky")
        result.clickEvent.add {
            val window = host.win.nativeUi
            // The window and id are read at click time, so the posted work targets the landscape
            // shown when the button was pressed.
            val landscapeId = host.requireLandscapeId()
            App.mainThread().post {
                // Runs a task for that landscape whose block flags its info for reload.
                window.runTask(landscapeId) {
                    LandscapeInfoCollection.get(landscapeId).isReloadPending = true
                }
            }
        }
        result
    }

    private val slider: Slider
        get() = sliderContainer.getContentView() as Slider

    private fun onSliderPress(slider: Slider) {
        App.mainThread().post { host.requestSave() }
        reflectPress()
    }

    private fun onSliderRelease(slider: Slider) {
        App.mainThread().post { host.requestSave() }
        reflectPress()
    }

    private fun onSliderValueChange(slider: Slider) {
        rs.core.log("value=" + this.slider.getValue())
        reflectPhase(this.slider.getValue())
    }

    private fun reflectPhase(phase: Float) {
        // phase, 0: no mask blur, 1: max mask blur
        val blurRadius = (phase * 24f + 1f - 1f) / 24f
        // For example, phase 0 gives 0.2/0.9 ≈ 0.222 and phase 1 gives 0.1/0.9 ≈ 0.111, so the
        // scale falls linearly as blur rises. The radius above reduces to phase itself, so 0.5
        // gives 12/24 = 0.5.
        val blurScale: Float = (0.2f - 0.1f * phase) / 0.9f

        rs.core.log("blur, radius=$blurRadius, scale=$blurScale")
        // Both objects are captured here and mutated later on the main thread; the delta request
        // with apply() publishes the manifest change.
        val landscapeManifest = landscape.requireInfo().manifest.defaultView.manifest
        val landscapeDeltaInfo = landscape.requireInfo().mainInfo
        App.mainThread().post {
            landscapeManifest.modifySealed {
                landscapeManifest.maskBlurRadius = blurRadius
                landscapeManifest.maskBlurScale = blurScale
            }
            landscapeDeltaInfo.requestDelta().manifest = true
            landscapeDeltaInfo.apply()
        }
        // Starts a run right away when none is in flight; otherwise the finish callback picks up
        // the flag.
        if (photoMaskerTask == null) {
            startPhotoUpdate()
        } else {
            isPhotoUpdatePending = true
        }
    }

    // The top bar is shown only while the slider is being dragged
    private fun reflectPress() {
        val isDragging: Boolean = slider.getDragState() == 1
        screen.topBar.isVisible = isDragging
    }

    private fun startPhotoUpdate() {
        // Cleared before the new run, so only changes made after this point trigger another run.
        isPhotoUpdatePending = false
        val task = PhotoMaskerTask(photoMasker, landscape)
        task.onFinishCallbackFun = { event: TaskEvent ->
            photoMaskerTask = null
            if (isPhotoUpdatePending && _photoMasker != null) {
                startPhotoUpdate()
            }
        }
        photoMaskerTask = task
        task.start()
    }

    override fun doGlFinish() {
        var t = photoMaskerTask
        if (t != null && t.isRunning()) {
            t.cancel()
        }
        _photoMasker = null
        screen.bottomInsetBar.isVisible = true
        slider.onChange.remove(::onSliderValueChange)
        slider.onDragStart.remove(::onSliderPress)
        slider.onDragFinish.remove(::onSliderRelease)
        screen.removeChild(sliderContainer)
        screen.setTopInset(0)
        // Each button's parent is the layout box, so this removes the whole box from the host
        // container. If the erase button was never added, or the box is already detached, the safe
        // calls make the second line do nothing.
        horizonButton.parent?.parent?.removeChild(horizonButton.requireParent())
        eraseSkyManuallyButton.parent?.parent?.removeChild(eraseSkyManuallyButton.requireParent())
    }

    override fun doGlStart() {
        super.doGlStart()
        // reflectPhase relies on mainInfo to publish manifest changes.
        if (!landscape.requireInfo().isMainInfoAvailable()) {
            throw IllegalStateException("mainInfo missing")
        }
        val landscapeContext = landscape.requireInfo().manifest.defaultView
        _photoMasker = PhotoBitmapLoader(landscapeContext)
        // Resumes an update left pending from an earlier session, but only if no task is still in
        // flight.
        if (isPhotoUpdatePending && photoMaskerTask == null) {
            startPhotoUpdate()
        }
        screen.bottomInsetBar.isVisible = false

        slider.formatter = object : Slider.ValueFormatter() {
            override fun format(value: Float): String {
                return App.formatFloat(value, "%.2f")
            }
        }
        slider.setFontStyle(screen.requireStage().ui.controlStyle.smallFontStyle)
        // A NaN radius starts the slider at 0. Because the stored radius equals the slider phase,
        // the position round-trips.
        slider.setValue(landscape.requireInfo().manifest.defaultView.manifest.maskBlurRadius.takeUnless { it.isNaN() } ?: 0f)
        slider.minValue = 0f
        slider.maxValue = 1f
        slider.prefix = LocalizedStrings.translate("Sky edge")
        slider.setShowValue(false)
        slider.onChange.add(::onSliderValueChange)
        slider.onDragStart.add(::onSliderPress)
        slider.onDragFinish.add(::onSliderRelease)

        val layout = HorizontalLayout()
        layout.setGap(screen.horizontalGap)
        val layoutBox = LayoutBox(layout)
        host.hContainer.addChildAt(layoutBox, 0)
        layoutBox.addChild(horizonButton)
        if (DeviceInfo.isAvailable()) {
            layoutBox.addChild(eraseSkyManuallyButton)
        }

        screen.addChild(sliderContainer)
        // Scales with the UI; at scale 2, each side gets 32 pixels of padding.
        val padding = 16f * screen.requireStage().ui.scale
        slider.setLeftPadding(padding)
        slider.setRightPadding(padding)
        slider.setTopPadding(padding)
        slider.setBottomPadding(padding)
        // Forces a layout pass now so the slider height is current before it becomes the top
        // inset.
        slider.validateNow()
        screen.setTopInset(slider.height.toInt())
    }

    override fun doLayout() {
        // Layout is valid only after doGlStart has put the container on the stage.
        checkNotNull(sliderContainer.stage)
        sliderContainer.x = 0f
        sliderContainer.y = screen.topBar.y + screen.topBar.height
        sliderContainer.width = screen.width
        slider.width = screen.width
        // Revalidates after the width change so the height read on the next line matches the new
        // width.
        slider.validate()
        sliderContainer.height = slider.height

    }

    /**
     * doRun executes on the worker thread; doFinish then applies or discards the result.
     */
    private class PhotoMaskerTask(val photoMasker: PhotoBitmapLoader, val landscape: Landscape) : CoroutineTask(App.workerThread()) {
        override fun doFinish(e: TaskEvent) {
            // A cancelled or failed run frees the loader here; the bitmap is only handed to the
            // texture on success.
            if (!isSuccess()) {
                photoMasker.release()

            }
            if (!isSuccess()) {
                return
            }

            // Assumes the landscape view is a PhotoLandscapeView with a photo texture; otherwise
            // the cast or the check throws.
            val photoView = landscape.view as PhotoLandscapeView
            val texture = checkNotNull(photoView.photoTexture)
            texture.setBitmap(photoMasker.photoBitmap)
            texture.priority = photoMasker.sampleSize
            rs.core.log("SkyEdgePage, photo applied, sampleSize=" + photoMasker.sampleSize)
            // The loader is released after its bitmap is given to the texture, on the success path
            // as well.
            photoMasker.release()
        }

        override fun doRun() {
            photoMasker.load()
        }
    }
}
