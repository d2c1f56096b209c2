/*
 * Hosts one landscape at a time inside a layout box, with a lazily built sky landscape as the
 * starting and fallback content. Assigning `landscape` tears down the old one and sizes, adds and
 * activates the new one, then fires `switchEvent`. The sky is kept rather than disposed. `show`
 * and `hide` come in pairs and activate or deactivate whatever landscape is current. `onValidate`
 * sizes the landscape and, on its first attach, applies the saved or default transform.
 * `updateTransform` goes the other way: it posts the user's current pan and zoom to the main
 * thread, which writes it into the landscape info or its manifest.
 */
package yo.lib.mp.gl.landscape.core

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.service.CrashReporter
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.PixiSize
import rs.lib.mp.pixi.KeyEvent2
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.nativeland.sky.SkyLandscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeView2(val context: LandscapeContext): LayoutBox() {
    @JvmField
    val switchEvent = FunctionSignal<LandscapeChangeEvent>()
    /**
     * True between `show` and `hide`. While it is set, the landscape setter deactivates the
     * outgoing landscape and activates the incoming one.
     */
    private var appearing = false
    private var ready = false
    val changeEvent = UnitSignal()
    /**
     * Passed to the landscape as its override view height, both here and on every validation. -1
     * is the initial value. A change re-sizes the current landscape at once and then invalidates
     * the view.
     */
    var density = -1
        set(value) {
            if (field == value) return
            field = value
            landscape.setOverrideViewHeight(field)
            invalidate()
        }
    /**
     * Chooses where `updateTransform` stores the current pan and zoom: "info" writes the landscape
     * info and "manifest" writes the manifest. Any other value stores nothing.
     */
    var mode = "info"
        set(value) {
            if (field == value) return
            field = value
            changeEvent.fire()
        }
    /**
     * When false, `onValidate` applies no saved transform on attach. Switching it off also clears
     * the transform the view already shows.
     */
    var autoTransform = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) landscape.view.applyTransform(null)
            invalidate()
        }
    /**
     * `sky` is first read by the initial value of `landscape` during construction, so the sky is
     * always built with the view.
     */
    private val skyLazy: Lazy<SkyLandscape> = lazy { createSky(this) }
    val sky: SkyLandscape by skyLazy
    /**
     * The initial value is stored without running this setter. The info listener moves from the
     * old info to the new one. The sky is only detached, never disposed here; `doDispose` disposes
     * it. The new landscape plays only if the box is already validated.
     */
    var landscape: Landscape = sky
        set(newLandscape) {
            if (newLandscape == field) return
            val oldLandscape = field
            oldLandscape.requireInfo().onChange.removeListener(landscapeInfoListener)

            if (oldLandscape.isAttached()) {
                if (appearing) oldLandscape.deactivate()
                oldLandscape.detach()
            }
            if (oldLandscape != sky) oldLandscape.dispose()

            // Width and height stay NaN until layout has measured the box. Until then `onValidate`
            // does the sizing instead.
            if (!width.isNaN() && !height.isNaN()) {
                newLandscape.setViewSize(width.toInt(), height.toInt())
                newLandscape.setOverrideViewHeight(density)
            }

            val event = LandscapeChangeEvent()
            event.from = oldLandscape
            event.to = newLandscape
            field = newLandscape
            if (appearing) newLandscape.onActivate()
            addChild(newLandscape)
            newLandscape.setPlay(isValidated())
            newLandscape.requireInfo().onChange.addListener(landscapeInfoListener)

            // Validating at once lets an active view attach and transform the new landscape before
            // `switchEvent` listeners run.
            if (isActive()) {
                invalidate()
                validateNow()
            }
            switchEvent.fire(event)
        }
    val controller = LandscapeViewController(this)
    val gestureController = LandscapeGestureController(this)

    /** The view's touch input: its tap and double-tap signals. */
    fun input(): LandscapeGestureController = gestureController


    companion object {
        private fun createSky(view: LandscapeView2): SkyLandscape {
            val sky = SkyLandscape()
            sky.defineLandscape(view.context)
            return sky
        }

        /**
         * Copies `transform` into the orientation entry of `info`, reusing the entry's existing
         * transform object when there is one; null clears it. It then invalidates and applies the
         * info and applies the whole collection.
         */
        private fun applyInfoTransform(info: LandscapeInfo, orientation: Int, transform: LandscapeTransform?) {
            val orientationInfo = info.getOrientationInfo(orientation)
            if (transform == null) {
                orientationInfo.transform = null
            } else {
                var transform2 = orientationInfo.transform
                if (transform2 == null) {
                    transform2 = LandscapeTransform()
                    orientationInfo.transform = transform2
                }
                transform2.assign(transform)
            }
            info.invalidateAll()
            info.apply()
            LandscapeInfoCollection.apply()
        }

        private fun applyManifestTransform(
            info: LandscapeInfo,
            orientation: Int,
            pivotX: Float,
            pivotY: Float,
            sizeX: Float,
            sizeY: Float
        ) {
            val manifest = info.getManifest()
            // The manifest change runs inside `modifySealed`. Marking the delta as a manifest
            // change makes `landscapeInfoListener` revalidate the view.
            manifest.modifySealed { setManifestOrientation(manifest, orientation, pivotX, pivotY, sizeX, sizeY) }
            info.requestDelta().manifest = true
            info.apply()
        }

        private fun setManifestOrientation(
            manifest: LandscapeManifest,
            orientation: Int,
            pivotX: Float,
            pivotY: Float,
            sizeX: Float,
            sizeY: Float
        ) {
            // A missing orientation entry is created with a zero pivot and a 100 by 100 size. Both
            // are then overwritten with the given values anyway.
            var orientationInfo = manifest.getOrientationInfo(orientation)
            if (orientationInfo == null) {
                orientationInfo = LandscapeManifest.OrientationInfo()
                orientationInfo.pivot = Point2(0f, 0f)
                orientationInfo.undisclosedSize = PixiSize(100f, 100f)
                manifest.setOrientationInfo(orientation, orientationInfo)
            }
            orientationInfo.pivot.x = pivotX
            orientationInfo.pivot.y = pivotY
            orientationInfo.undisclosedSize.width = sizeX
            orientationInfo.undisclosedSize.height = sizeY
        }
    }

    /**
     * A second `show` without a `hide` is reported and ignored, so `onActivate` runs once per
     * pair.
     */
    fun show() {
        if (this.appearing) {
            CrashReporter.recordMessage("Already appearing")
            return
        }
        this.appearing = true
        landscape.onActivate()
    }

    fun clearLandscape() {
        this.landscape = sky
    }

    fun hide() {
        if (!this.appearing) {
            CrashReporter.recordMessage("Already disappeared")
            return
        }
        this.appearing = false
        landscape.deactivate()
    }

    fun updateTransform() {
        // The stage input mode serves as the orientation key. Nothing is stored until the view has
        // content.
        val orientation = requireStage().getInputMode()
        val view = this.landscape.view
        if (view.content != null) {
            val transform = view.currentTransform
            if (mode == "info") {
                updateInfoTransform(orientation, transform)
                return
            }
            if (mode == "manifest") {
                updateManifestTransform(orientation, transform)
            }
        }
    }

    /**
     * Returns without storing when the main info is unavailable. Otherwise the write happens
     * later, in a post to the main thread.
     */
    fun updateInfoTransform(orientation: Int, transform: LandscapeTransform?) {
        val info = landscape.requireInfo()
        if (!info.isMainInfoAvailable()) return
        val mainInfo = info.mainInfo
        App.getMainThread().post { applyInfoTransform(mainInfo, orientation, transform) }
    }

    fun updateManifestTransform(orientation: Int, transform: LandscapeTransform) {
        val view = landscape.view
        // A null info throws here, unlike `requireInfo` in `updateInfoTransform`.
        val info = landscape.getInfo() ?: throw IllegalStateException("Required value was null.")
        if (!info.isMainInfoAvailable()) return
        val mainInfo = info.mainInfo
        val pixelScale = view.pixelScale
        // The pivot is the land's bottom centre shifted by the pan, converted back to land units
        // and divided by `pixelScale`. Example: landWidth 1000, landHeight 600, pan (0,0), scale
        // 1, pixelScale 2 and width 500 give pivot (250, 300), scaleRatio 0.5 and size 250 by 150.
        val pivotX = (view.landWidth / 2f - transform.pan.x / transform.scale) / pixelScale
        val pivotY = (view.landHeight - transform.pan.y / transform.scale) / pixelScale
        val scaleRatio = width / (view.landWidth * transform.scale)
        val sizeX = view.landWidth / pixelScale * scaleRatio
        val sizeY = view.landHeight / pixelScale * scaleRatio
        App.getMainThread().post { applyManifestTransform(mainInfo, orientation, pivotX, pivotY, sizeX, sizeY) }
    }

    /**
     * Key-down (action 0) with the one key code checked here toggles play and consumes the event.
     * Every other key event is passed to the landscape.
     */
    private fun onKey(event: KeyEvent2) {
        if (event.action == 0 && event.keyCode == 44) {
            this.isPlay = !isPlay
            event.consumed = true
            return
        }
        this.landscape.dispatchInput(event)
    }

    /**
     * Stops the ticker and detaches the landscape before the children are disposed.
     */
    override fun doBeforeChildrenDispose() {
        context.renderer.ticker.setPlaying(false)
        if (landscape.isAttached()) landscape.detach()
        super.doBeforeChildrenDispose()
    }

    /**
     * The view disposes its context. The `isDisposed` check keeps the sky from being disposed
     * twice.
     */
    override fun doDispose() {
        context.dispose()
        if (!sky.isDisposed) sky.dispose()
        super.doDispose()
    }

    /**
     * The landscape is only added as a child here; `onValidate` attaches it later.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        context.stage.layoutEvent.add(::onKey)

        addChild(landscape)
        invalidate()

        controller.start()
        gestureController.start()
    }

    /**
     * Undoes `doStageAdded`. The landscape is detached and removed as a child only if it was
     * attached.
     */
    override fun doStageRemoved() {
        controller.stop()
        gestureController.stop()
        context.stage.layoutEvent.remove(::onKey)
        if (landscape.isAttached()) {
            landscape.detach()
            removeChild(landscape)
        }
    }

    /**
     * The validation state drives both the context's suspended flag and the landscape's play
     * state.
     */
    override fun onValidatedChanged(value: Boolean) {
        context.setSuspended(value)
        landscape.setPlay(value)
    }

    override fun onActiveChanged(value: Boolean) {
        if (value) {
            invalidate()
        }
    }

    override fun onValidate() {
        // Orientation is 1 when width < height and 2 otherwise, a square included. The orientation
        // lookup runs before the early return below.
        val landscapeOrientation = if (width < height) 1 else 2
        val view = landscape.view
        val orientationInfo = landscape.requireInfo().getOrientationInfo(landscapeOrientation)
        if (!isActive() || width.isNaN() || height.isNaN() || landscape.isDisposed) {
            return
        }
        landscape.setViewSize(width.toInt(), height.toInt())
        landscape.setOverrideViewHeight(density)
        var transform = orientationInfo.transform
        // The saved transform is applied only on the first attach. With animation allowed, the
        // view starts 5% larger than the target and animates to it; for example, scale 1 starts at
        // 1.05. With no saved transform, the view's default is used.
        if (!landscape.isAttached()) {
            landscape.attach()
            if (autoTransform) {
                if (!context.renderer.isReducedMotion && view.canAnimateTransform) {
                    if (transform == null) {
                        transform = view.defaultTransform
                    }
                    val transform2 = LandscapeTransform(transform)
                    transform2.scale = transform2.scale * 1.05f
                    view.applyTransform(transform2)
                    view.animateTransform(transform, 0.000625f, null)
                } else {
                    view.applyTransform(transform)
                }
            }
            landscape.afterAttach()
        }
        landscape.update()
    }

    val isReady: Boolean
        get() = ready

    /**
     * Only deltas that replace everything or change the manifest force an immediate revalidation.
     * The casts assume the listener is attached only to landscape info change signals.
     */
    private val landscapeInfoListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as DeltaEvent
            val delta = (event.delta as LandscapeInfoDelta)
            if (!delta.all && !delta.manifest) return
            invalidate()
            validateNow()
        }
    }

    /**
     * The drags on the view: the pull that asks for a weather update and the sideways swipes.
     */
    val core = LandscapeCore(this)
}
