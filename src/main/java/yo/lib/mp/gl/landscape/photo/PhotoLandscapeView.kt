/*
 * Displays a photo landscape as its land layer. A PhotoLoadTask loads the photo, its mask and its
 * depth, parallax and water textures; its finish listener then builds a rotated content container
 * around a PhotoSprite and adds it to the land part once the view is attached. Parallax works like
 * this: a renderer-tick listener advances an angle, turns it into a unit shift, and
 * updateTransform scales that shift into sprite offsets. A water layer can load alongside the
 * photo, but it is attached only after the content exists, behind a LandscapeReflection sky layer.
 * The content and every loaded texture are owned here and released together in disposeContent.
 */
package yo.lib.mp.gl.landscape.photo

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.file.FileDownloadClientTask
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.core.time.RsTimer
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTexture
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.TintedPart
import yo.lib.mp.gl.landscape.parts.water.real.WaterLayer
import yo.lib.mp.gl.landscape.parts.water.real.WaterLayerLoadTask
import yo.lib.mp.gl.landscape.sky.ClassicSky
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.DepthInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.landscape.ParallaxInfo
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    /**
     * The photo load in flight. createPreloadTask, onContextUpdate and startPhotoLoad set it; the
     * finish listener and doDetach clear it. createPreloadTask requires it to be null.
     */
    var loadTask: PhotoLoadTask? = null
    /**
     * Set only by a successful load, and disposed in disposeContent. isPreloaded reports whether
     * it is non-null.
     */
    var photoTexture: MpTexture? = null
    /**
     * The photo mask from the load. getAlphaAtPoint reads it only when it has one channel, and
     * skyPart is shown only when it exists.
     */
    var alphaMap: MpBitmap? = null
        private set
    private var backgroundTexture: MpTexture? = null
    private var parallaxTexture: MpTexture? = null
    private var waterTexture: MpTexture? = null
    private var contentContainer: DisplayObjectContainer? = null
    private var layerSprite: PhotoSprite? = null
    private var waterLoadTask: WaterLayerLoadTask? = null
    private var waterLayer: WaterLayer? = null
    private var reflectionBinding: WaterReflectionBinding? = null
    private var landscapeStub: TintedPart? = null
    private var ticker: RsTimer? = null
    /**
     * Tint amount passed to ColorUtil.applyTint, kept in 0..1. The fade-in in updateOffset raises
     * it from 0.
     */
    private var alpha: Float = 1f

    /**
     * Angle in degrees. It is reduced with % 360 after each tick, and its cos and sin become the
     * parallax shift.
     */
    private var rotationAngle = 0f
    /**
     * Toggled by setParallaxActive. updateTransform applies offsets only while this is set and the
     * context is validated.
     */
    private var parallaxFlag = false
    private var depthParallaxEnabled = false
    /**
     * Revolutions per second. The rotation listener converts it to degrees using the tick's
     * elapsed milliseconds.
     */
    private var rotationSpeed = 0f
    private var skyLayer: LandscapeReflection? = null
    /**
     * NaN means no override. Any other value replaces the manifest focus in parallaxFocus.
     */
    private var focusOverride = Float.NaN
    /**
     * When non-null, it replaces the manifest radiusFactor in computeParallaxOffset.
     */
    private var parallaxOffset: Point2? = null
    private var previewEnabled = false
    /**
     * Unit direction, set by applyParallax or by the rotation listener. updateTransform scales it
     * by pixel ratio and pixel scale.
     */
    private var parallaxShift: Point2? = null
    /**
     * Mutated in place by setParallaxRadius and never reallocated.
     */
    private val parallaxRadius = Point2()
    var isPlayEnabled = false
    var speed = 0f
    var delay = 0f

    /**
     * The top of the photo's land in view pixels.
     */
    private val landTop: Float
        get() = height - landHeight

    private fun getParallaxShift(): Point2? = parallaxShift

    /**
     * Uses the same path as the rotation listener, so an external shift takes effect immediately
     * through updateTransform.
     */
    override fun applyParallax(x: Float, y: Float) {
        setParallaxShift(x, y)
    }

    /**
     * Allocates a new Point2 on every call, which happens on every renderer tick while parallax
     * rotates.
     */
    private fun setParallaxShift(x: Float, y: Float) {
        parallaxShift = Point2(x, y)
        updateTransform()
    }

    private fun getParallaxRadius(): Point2 = parallaxRadius

    private fun setParallaxRadius(x: Float, y: Float) {
        parallaxRadius.x = x
        parallaxRadius.y = y
    }
    /**
     * Set in doInit from the landscape id. Calling createFileDownloadTask before doInit throws,
     * because the property is still uninitialized.
     */
    private lateinit var landscapeUrl: String

    /**
     * The view's photo has loaded (its texture is held).
     */
    val isPreloaded: Boolean
        get() = photoTexture != null

    /**
     * What still has to load before the view can show: its own and its parts' preload, or null
     * once its photo is loaded.
     */
    fun createLoadTask(): Task2? = if (isPreloaded) null else collectPreloadTask()

    /**
     * The value is copied into each PhotoLoadTask when it is created, so it affects only loads
     * started afterwards.
     */
    fun setPreview(value: Boolean) {
        previewEnabled = value
    }

    /**
     * Content scale starts at 1 until a finished load applies the task's scale. The nested
     * checkNotNull throws IllegalStateException when the landscape info or its id is null.
     */
    override fun doInit() {
        super.doInit()

        setParallaxRadius(0f, 0f)
        isPlayEnabled = true
        speed = 1f
        delay = 1000f
        add(skyPart)
        add(landPart)

        setContentScale(1f)

        landscapeUrl = checkNotNull(checkNotNull(landscape.info).id)
    }

    /**
     * The options subscription is posted to the main thread, and doDetach removes it the same way.
     * If resumeAction ran while the view was detached, it left startPending set, and the load
     * starts here instead.
     */
    override fun onActivated() {
        super.onActivated()
        getContext().changeEvent.add(deltaListener)
        refreshParallax()

        if ((landscape as PhotoLandscape).isDisposed) {
            severe("landscape is already disposed")
        }
        App.mainThreadController().post { YoModel.options.onChange.subscribe(::onOptionsChange) }

        if (startPending) {
            startPending = false
            startPhotoLoad()
        }
    }

    /**
     * Requires a loaded manifest and no current loadTask. The water layer is created and loaded
     * here but is attached only later, by checkWater, once content exists. The composite is
     * wrapped in a TimeoutTask with the value 2000.
     */
    override fun createPreloadTask(): Task2 {
        val task = CompositeTask()
        task.name = "PhotoLand.preloadTask"
        val landscape = landscape as PhotoLandscape
        check(landscape.isLoaded) { "Manifest is not loaded yet" }
        val photoTask = createPhotoLoadTask()
        check(loadTask == null)
        loadTask = photoTask
        task.add(photoTask)
        if (GeneralOptions.isShowWaterInPhotoLandscapes() && getViewInfo().manifest.water != null) {
            val water = WaterLayer(this)
            val waterTask = WaterLayerLoadTask(water)
            task.add(waterTask)
            waterLoadTask = waterTask
        }
        return TimeoutTask(2000, task)
    }

    /**
     * Every onDraw dispatch runs resumeAction, which restarts the photo load through
     * startPhotoLoad. The subscription is removed only in onDispose.
     */
    override fun doAttach() {
        renderer.onDraw.add(resumeAction)
    }

    /**
     * Cancels the running load and removes the context, tick and options listeners that
     * onActivated and refreshParallax added.
     */
    override fun doDetach() {
        loadTask?.let {
            it.cancel()
            loadTask = null
        }

        getContext().changeEvent.remove(deltaListener)
        if (renderer.ticker.onTick.has(rotationListener)) {
            renderer.ticker.onTick.remove(rotationListener)
        }
        App.mainThreadController().post { YoModel.options.onChange.unsubscribe(::onOptionsChange) }

        super.doDetach()
    }

    /**
     * Cancels the water load before detaching the water layer. detachWaterLayer throws unless both
     * reflectionBinding and skyLayer are set. Content and textures are released last, through
     * disposeContent.
     */
    override fun onDispose() {
        val info = this.landscape.info
        log("PhotoLand.doDispose(), id=${info?.id}")
        val stageRenderer = renderer
        if (stageRenderer.onDraw.isSubscribed(this.resumeAction)) {
            stageRenderer.onDraw.remove(this.resumeAction)
        }

        skyLayer?.dispose()

        waterLoadTask?.let {
            if (it.isRunning) {
                it.cancel()
            }
            waterLoadTask = null
        }

        waterLayer?.let {
            detachWaterLayer(it)
            waterLayer = null
        }

        val content = contentContainer
        if (content != null) {
            disposeContent()
        }
    }

    /**
     * Content loaded while the view was detached has no parent yet, so it is added here and its
     * water is checked. When there is no content and no running load, a new load starts.
     */
    override fun onContextUpdate() {
        super.onContextUpdate()
        val sprite = contentContainer
        if (sprite != null) {
            if (sprite.parent == null) {
                landPart.getContainer().addChild(sprite)
                checkWater()
            }
            updateColor()
        } else if (loadTask == null) {
            val photoTask = createPhotoLoadTask()
            photoTask.start()
            loadTask = photoTask
        }
    }

    /**
     * Only full or light changes trigger recoloring, because the tint depends on the lighting.
     */
    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.lightChanged) return

        updateColor()
    }

    /**
     * Hands the preloaded water layer over to the view. The sky layer must exist first, because
     * attachWaterLayer throws without it. If water was switched off in the meantime, the layer is
     * disposed instead of attached.
     */
    private fun checkWater() {
        if (waterLoadTask != null && skyLayer == null) {
            createSkyLayer()
        }
        val task = waterLoadTask ?: return
        val water = task.waterLayer
        waterLayer = water
        waterLoadTask = null
        if (water != null) {
            if (GeneralOptions.isShowWaterInPhotoLandscapes()) {
                attachWaterLayer(water)
                return
            }
            water.dispose()
            waterLayer = null
        }
    }

    /**
     * Example: a shift of (0.5, 0.5) with pixel ratio 2 and scale 1 gives an offset of (1, -1). Y
     * is negated. The radius is scaled the same way. While parallax is inactive, both values are
     * zero.
     */
    override fun updateTransform() {
        if (contentContainer == null) return

        val size = getParallaxRadius()

        val parallax = getContext().isValidated && parallaxFlag
        val s = layerSprite ?: throw IllegalStateException("Required value was null.")
        if (parallax) {
            val dpr = getPixelRatio()
            val offset = this.getParallaxShift()
            val scale = getPixelScale()
            var offsetX = 0f
            var offsetY = 0f
            if (offset != null) {
                offsetX = offset.data[0] * dpr * scale
                offsetY = -offset.data[1] * dpr * scale
            }

            s.setOffset(offsetX, offsetY)
            s.setParallaxOffset(size.data[0] * dpr * scale, size.data[1] * dpr * scale)
        } else {
            s.setParallaxOffset(0.0f, 0.0f)
            s.setOffset(0.0f, 0.0f)
        }
    }

    /**
     * Maps the point into sprite-local pixels and inverts the mask byte: 255 gives 0 and 0 gives
     * 1. It returns 0 when there is no mask, the sprite is off stage, the mask is not
     * single-channel, or y is negative.
     */
    override fun getAlphaAtPoint(fx: Float, fy: Float): Float {
        val sprite = layerSprite
        val map = alphaMap ?: return 0f
        return if (sprite != null && sprite.isOnStage && map.channels == 1) {
            val xy = Point2(fx, fy)
            sprite.globalToLocal(xy, xy)
            val x = xy.data[0].toInt()
            val y = xy.data[1].toInt()
            if (y < 0) 0f else 1 - (map.getPixel(x, y, 0) and 255) / 255f
        } else 0f
    }

    /**
     * The view id, when present, is prefixed with an underscore. For example, id "a" and file
     * "b.png" give "a_b.png".
     */
    fun createFileDownloadTask(fileName: String, label: String? = null): FileDownloadClientTask {
        val viewId = getViewInfo().id

        @Suppress("NAME_SHADOWING")
        val fileName = if (viewId != null) "${viewId}_$fileName" else fileName

        return LandscapeServer.createFileDownloadTask(landscapeUrl, fileName, label)
    }

    /**
     * The manifest focus, or 0 when there is no parallax info. A non-NaN focusOverride wins over
     * both.
     */
    private val parallaxFocus: Float
        get() {
            val parallaxInfo = this.getParallaxInfo2()
            var result = parallaxInfo?.focus ?: 0.0f

            // Apply focus override if it is set
            if (!java.lang.Float.isNaN(this.focusOverride)) {
                result = this.focusOverride
            }

            return result
        }

    /**
     * Parallax is re-evaluated only for deltas that are already applied.
     */
    private val deltaListener: ObjectEventListener<DeltaEvent> = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val event = value.delta as ContextDelta
            if (event.applied) {
                refreshParallax()
            }
        }
    }

    /**
     * coeff is 5% of the texture width divided by the pixel ratio. Example: width 2000 and ratio 2
     * give coeff 50, so a radiusFactor of (0.2, 0.1) yields (10, 5). parallaxOffset replaces the
     * manifest factor. Without a sprite, out is left unchanged.
     */
    private fun computeParallaxOffset(out: Point2) {
        if (this.layerSprite == null) return

        val texture = this.photoTexture ?: throw IllegalStateException("Required value was null.")
        val dpr = getPixelRatio()
        val coeff = texture.width / dpr * 0.05f
        var dxKm = 0.0f
        var dyKm = 0.0f
        val parallaxInfo = this.getParallaxInfo2()
        if (parallaxInfo != null) {
            val f = checkNotNull(parallaxInfo.radiusFactor)
            dxKm = f.data[0] * coeff
            dyKm = f.data[1] * coeff
        }

        val o = parallaxOffset
        if (o != null) {
            dxKm = o.data[0] * coeff
            dyKm = o.data[1] * coeff
        }
        out.data[0] = dxKm
        out.data[1] = dyKm
    }

    /**
     * The early return skips a redundant transform update when the state is unchanged.
     */
    fun setParallaxActive(value: Boolean) {
        if (parallaxFlag == value) return
        parallaxFlag = value

        updateTransform()
    }

    private fun getParallaxInfo2(): ParallaxInfo? = getViewInfo().manifest.parallaxInfo

    /**
     * Each tick adds the timer delay divided by 600. With a delay of 16 that is about 0.027 per
     * tick, so alpha passes 1 on the 38th tick. It is then clamped, the timer is stopped and
     * released, and the stub is disposed.
     */
    private val tickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            val t = ticker ?: throw IllegalStateException("Required value was null.")
            alpha += t.getDelay() / 600.0f
            if (alpha > 1) {
                alpha = 1f
                t.stop()
                t.tickEvent.remove(this)
                ticker = null
                landscapeStub?.let {
                    it.dispose()
                    landscapeStub = null
                }
            }
            updateColor()
        }
    }

    /**
     * Performs the fade-in of freshly loaded content. If the renderer is finished, the photo is
     * shown at full alpha at once. Otherwise alpha restarts at 0 and a timer ramps it up, while a
     * TintedPart stub is placed at index 0 of the land container, behind its other children. The
     * stub starts one device pixel above landTop and is landHeight tall.
     */
    fun updateOffset() {
        val renderer = stage.renderer ?: throw IllegalStateException("Required value was null.")
        if (renderer.isFinished) {
            landscapeStub?.let {
                it.dispose()
                landscapeStub = null
            }
            alpha = 1f
            updateColor()
        } else {
            // Fade the photo in while a stub covers the land area
            this.alpha = 0.0f
            updateColor()
            val t = RsTimer(16)
            t.tickEvent.add(tickListener)
            t.start()
            ticker = t

            val stub = TintedPart(this.getLandscapeView())
            landscapeStub = stub
            stub.y = landTop - 1 * getPixelRatio()
            stub.setSize(width, height - landTop)
            landPart.getContainer().addChildAt(stub, 0)
        }
    }

    /**
     * Throws if the landscape has no info. Parallax needs the view to be attached, visible and
     * validated, plus either manifest parallax info or enabled depth parallax with a parallax
     * texture. Speed is chosen in this order: speedOverride, then the manifest speed, then the
     * default.
     */
    private fun refreshParallax() {
        val landscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
        val parallaxInfo = getParallaxInfo2()
        val hasChildParallax = isAttached && getContext().visible && getContext().isValidated && (parallaxInfo != null || depthParallaxEnabled && hasParallaxTexture())

        val onTick = renderer.ticker.onTick
        setParallaxActive(hasChildParallax)
        if (hasChildParallax) {
            rotationSpeed = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                rotationSpeed = parallaxInfo.speedRps
            }
            if (!java.lang.Float.isNaN(speedOverride)) {
                rotationSpeed = speedOverride
            }
            if (!onTick.has(rotationListener)) {
                onTick.add(rotationListener)
            }
        } else {
            if (onTick.has(rotationListener)) {
                onTick.remove(rotationListener)
                // The shift is reset only when the listener was actually subscribed, so offsets do
                // not stay frozen at the last angle.
                setParallaxShift(0f, 0f)
            }
        }
    }

    /**
     * Runs once the sprite exists, because computeParallaxOffset does nothing without it.
     */
    private fun updateParallaxRadius() {
        val radius = Point2()
        computeParallaxOffset(radius)
        setParallaxRadius(radius.data[0], radius.data[1])
        updateTransform()
    }

    /**
     * Example: a speed of 0.25 over a 20 ms tick adds 0.02 × 360 × 0.25 = 1.8 degrees. At 90
     * degrees the shift is (0, 1).
     */
    private val rotationListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val dAngle = renderer.ticker.deltaMs / 1000.0f * 360.0f * this@PhotoLandscapeView.rotationSpeed
            this@PhotoLandscapeView.rotationAngle = (this@PhotoLandscapeView.rotationAngle + dAngle) % 360

            val ang = this@PhotoLandscapeView.rotationAngle
            val dxKm = cos(ang * PI / 180.0).toFloat()
            val dyKm = sin(ang * PI / 180.0).toFloat()

            setParallaxShift(dxKm, dyKm)
        }
    }

    private fun hasParallaxTexture(): Boolean {
        return parallaxTexture != null
    }

    /**
     * The disposed state is checked both before and after posting to the landscape thread, because
     * the view can be disposed in between. Nothing happens unless the manifest defines water and
     * the current water state differs from the option.
     */
    private fun onOptionsChange(options: Any?) {
        if (this.isDisposed) return
        landscape.threadController.post {
            if (this.isDisposed) return@post
            val isWaterDefined = getViewInfo().manifest.water != null
            if (isWaterDefined) {
                val hasWater = waterLayer != null
                if (hasWater == GeneralOptions.isShowWaterInPhotoLandscapes()) {
                    return@post
                }
                if (GeneralOptions.isShowWaterInPhotoLandscapes()) {
                    if (waterLoadTask == null) {
                        val task = WaterLayerLoadTask(WaterLayer(this))
                        task.onFinishCallbackFun = { e ->
                            // Without content the task is kept, and checkWater takes it once the
                            // photo has loaded.
                            if (contentContainer != null) {
                                this.waterLayer = task.waterLayer

                                if (skyLayer == null) {
                                    createSkyLayer()
                                }
                                val water = this.waterLayer
                                if (water != null) {
                                    this.attachWaterLayer(water)
                                }
                                this.waterLoadTask = null
                            }
                        }
                        this.waterLoadTask = task
                        task.start()
                    }
                } else {
                    this.waterLoadTask?.cancel()
                    this.waterLoadTask = null
                    this.waterLayer?.dispose()
                    this.waterLayer = null
                }
            }
        }
    }

    /**
     * Inserted at index 0, so it sits behind the photo sprite in the content. Its first reflection
     * follows the classic sky's altitude.
     */
    private fun createSkyLayer() {
        val content = contentContainer ?: throw IllegalStateException("Required value was null.")
        val sky = LandscapeReflection(getContext())
        skyLayer = sky
        content.addChildAt(sky, 0)
        val provider = ClassicSky.AltitudeProvider(skyPart.getClassicSky())
        sky.addReflection(provider)
    }

    /**
     * The reflection binding is registered before the mask check. Without a water texture, the
     * method returns before the water is added to the land container. A mask that is neither
     * loaded nor bitmap-backed causes the water to be disposed.
     */
    private fun attachWaterLayer(water: WaterLayer) {
        val layer = layerSprite ?: throw IllegalStateException("Required value was null.")
        val binding = WaterReflectionBinding(water, layer)
        reflectionBinding = binding
        val sky = skyLayer ?: throw IllegalStateException("Required value was null.")
        sky.addReflection(binding)

        val waterMaskTexture = waterTexture ?: return
        if (!waterMaskTexture.isLoaded && waterMaskTexture.bitmap == null) {
            water.dispose()
            waterLayer = null
            return
        }

        water.setReflectionTexture(photoTexture)
        water.setMaskTexture(waterMaskTexture)
        water.reflection = sky
        water.x = 0.0f
        water.y = 0.0f
        water.setViewSize(width, height)

        // Subsurface scattering and interactivity are off on Android SDK versions below 24. Deep
        // water additionally requires GL major version 3 or higher.
        val isPreAndroid24 = if (DeviceInfo.getOsName() == "Android") {
            DeviceInfo.getSdkVersion() < 24
        } else {
            false
        }
        val isSupported = !isPreAndroid24
        water.setSss(isSupported)

        water.setFoamGlobal(false)
        water.setReflectionEnabled(true)

        water.setInteractive2(isSupported)
        water.setDeepWater(isSupported and (GlCapabilities.getMajorVersion() >= 3))

        waterLayer = water
        landPart.getContainer().addChild(water)
    }

    /**
     * At night the tint color is white instead of the landscape's tint. alpha sets how strongly
     * the tint applies, and requestColorTransform replaces the stored transform on every call.
     */
    private fun updateColor() {
        val content = contentContainer ?: return

        val isNight = getViewInfo().isNight()
        val colorOfLandscape = getTintColor()
        val nightOverlay = if (isNight) 0xFFFFFF else colorOfLandscape

        colorTransform = content.requestColorTransform()
        ColorUtil.applyTint(colorTransform, nightOverlay, alpha)
        content.applyColorTransform()
    }

    /**
     * Throws unless attachWaterLayer has already set both the binding and the sky layer.
     */
    private fun detachWaterLayer(water: WaterLayer) {
        val binding = reflectionBinding ?: throw IllegalStateException("Required value was null.")
        val sky = skyLayer ?: throw IllegalStateException("Required value was null.")
        sky.removeReflection(binding)
        water.dispose()
    }

    /**
     * The fade timer is stopped first, so tickListener never recolors content that has been
     * disposed. After this call every texture and the mask are released and nulled, and
     * isPreloaded becomes false.
     */
    private fun disposeContent() {
        val content = contentContainer ?: throw IllegalStateException("myContent is null")

        ticker?.let {
            it.stop()
            it.tickEvent.remove(tickListener)
            ticker = null
        }

        if (this.landscapeStub != null) {
            disposeLandscapeStub()
        }
        content.parent?.removeChild(content)
        content.dispose()
        contentContainer = null
        photoTexture?.let {
            it.dispose()
            photoTexture = null
        }
        alphaMap?.let {
            it.release()
            alphaMap = null
        }
        backgroundTexture?.let {
            it.dispose()
            backgroundTexture = null
        }
        parallaxTexture?.let {
            it.dispose()
            parallaxTexture = null
        }
        waterTexture?.let {
            it.dispose()
            waterTexture = null
        }
    }

    private fun disposeLandscapeStub() {
        val stub = landscapeStub ?: throw IllegalStateException("myLandscapeStub is null")
        stub.dispose()
        landscapeStub = null
    }

    /**
     * Detaches itself from the task first. On failure it clears loadTask only if that task is
     * still the current one, because a newer load may already have replaced it. It returns without
     * building anything if the view or the stage thread controller is disposed.
     */
    private val loadFinishListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (App.currentThreadController() == null) {
                CrashReporter.setString("stage.threadController", stage.threadController.toString())
                CrashReporter.recordException(IllegalStateException("current threadController is null"))
            }
            val task = e.task as PhotoLoadTask
            task.onStartSignal.unsubscribe(loadStartListener)
            task.onFinishCallback = null
            if (!task.isSuccess) {
                if (loadTask === task) loadTask = null
                return
            }
            loadTask = null
            if (isDisposed) {
                CrashReporter.setBoolean("attached", this@PhotoLandscapeView.isAttached())
                CrashReporter.setBoolean("cancelled", task.isCancelled())
                CrashReporter.recordException(IllegalStateException("PhotoLandscapeView is already disposed"))
                return
            }
            if (stage.threadController.isDisposed) {
                CrashReporter.setBoolean("attached", this@PhotoLandscapeView.isAttached())
                CrashReporter.setBoolean("cancelled", task.isCancelled())
                CrashReporter.recordException(IllegalStateException("landscape.threadController is already disposed"))
                return
            }

            var offsetY = DisplayObjectContainer()
            offsetY.name = "land.content"
            this@PhotoLandscapeView.contentContainer = offsetY
            val texture = task.photoTexture ?: throw IllegalStateException("Required value was null.")
            this@PhotoLandscapeView.photoTexture = texture
            alphaMap = task.photoMask
            this@PhotoLandscapeView.backgroundTexture = task.depthTexture
            this@PhotoLandscapeView.parallaxTexture = task.parallaxTexture
            this@PhotoLandscapeView.waterTexture = task.waterMaskTexture
            val depthInfo: DepthInfo? = info.manifest.depthInfo
            val landscapeSprite = PhotoSprite(getContext(), depthInfo, texture, backgroundTexture, parallaxTexture)
            this@PhotoLandscapeView.layerSprite = landscapeSprite
            landscapeSprite.setFocus(parallaxFocus)

            offsetY.addChild(landscapeSprite)
            updateParallaxRadius()

            // Only 0, 90, 180, 270 and 360 pass. Other multiples, such as -90, fail at the when
            // below.
            val rotation = info.manifest.rotation
            if (rotation % 90 != 0f) {
                throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
            }

            // Shift the rotated content back into the visible area
            val offset = Point2()
            when (rotation.toInt()) {
                0 -> {
                    offset.data[0] = 0.0f
                    offset.data[1] = 0.0f
                }
                90 -> {
                    offset.data[0] = texture.height.toFloat()
                    offset.data[1] = 0.0f
                }
                180 -> {
                    offset.data[0] = texture.width.toFloat()
                    offset.data[1] = texture.height.toFloat()
                }
                270 -> {
                    offset.data[0] = 0.0f
                    offset.data[1] = texture.width.toFloat()
                }
                360 -> {
                    offset.data[0] = 0.0f
                    offset.data[1] = 0.0f
                }
                else -> {
                    throw RuntimeException("Unexpected rotation value=$rotation")
                }
            }

            offsetY.rotation = (rotation * PI / 180.0).toFloat()
            offsetY.x = offset.data[0]
            offsetY.y = offset.data[1]
            setContentWidth(texture.width.toFloat())
            setContentHeight(texture.height.toFloat())

            val scale = task.scale
            val manifest: LandscapeViewManifest = info.manifest

            setContentScale(scale)
            // The sky shows only when the manifest wants it and a mask exists to reveal it.
            skyPart.setVisible(manifest.wantSky && alphaMap != null)

            // When the view is detached, onContextUpdate adds the content later.
            if (isAttached()) {
                landPart.getContainer().addChild(offsetY)
                checkWater()
                landscape.update()
                val parent = landscape.parent as LayoutBox
                parent.validateNow()
                updateOffset()
            }
        }
    }

    /**
     * Existing content is disposed and any running load is cancelled before a fresh load starts.
     */
    private fun startPhotoLoad() {
        if (this.contentContainer != null) {
            this.disposeContent()
        }
        this.loadTask?.cancel()

        val task = this.createPhotoLoadTask()
        task.start()
        this.loadTask = task
    }

    /**
     * Defers the load to onActivated while the view is detached.
     */
    private val resumeAction: () -> Unit = {
        if (isAttached()) {
            startPhotoLoad()
        } else {
            startPending = true
        }
    }

    /**
     * Registers each started load with the landscape.
     */
    private val loadStartListener: (TaskEvent) -> Unit = { e -> landscape.addTask(e.task) }

    /**
     * Wires the start and finish listeners. The caller must start the task and store it in
     * loadTask.
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        val task = PhotoLoadTask(this.getLandscapeView() as PhotoLandscapeView)
        task.previewMode = previewEnabled
        task.onStartSignal.subscribe(loadStartListener)
        task.onFinishCallback = loadFinishListener
        return task
    }

    /**
     * The reflection's vertical offset is the water horizon level plus the reflection shift, read
     * from the water config on each access.
     */
    private class WaterReflectionBinding(
        private val waterLayer: WaterLayer,
        sprite: PhotoSprite
    ) : LandscapeReflection.ReflectionItem(sprite) {
        override val offsetY: Float
            get() = waterLayer.waterConfig.horizonLevel + waterLayer.waterConfig.reflectionShift
    }

    private var lastIndex = -1

    private var colorTransform: FloatArray = ColorUtil.createColorTransform()

    /**
     * Set by resumeAction when it runs detached, and consumed in onActivated.
     */
    private var startPending = false
    /**
     * NaN means no override. Otherwise it replaces the speed chosen in refreshParallax.
     */
    private var speedOverride = Float.NaN
}
