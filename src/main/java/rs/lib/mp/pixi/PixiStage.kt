/*
 * Root container of a scene. One stage is kept per App.currentId() in a companion map, so
 * getCurrent can find it. It owns the renderer, lazily created managers, the stage color and size,
 * and a long-period timer that fires periodicEvent. setStageSize updates the size, then the
 * portrait flag (firing interactiveChangedEvent on change), then fires sizeChangedEvent. Children
 * get stageRoot set on add and cleared on remove; frameUpdate steps the physics world before
 * updating children.
 */
package rs.lib.mp.pixi

import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.NativeHolder
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.display.BoxManager
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.pixi.font.FontManager

abstract class PixiStage(renderer: StageRenderer) : DisplayObjectContainer() {

    companion object {
        private val stagesById = HashMap<Long, PixiStage>()

        /**
         * Throws IllegalStateException when no stage is registered for the current id, such as
         * before construction or after dispose.
         */
        fun getCurrent(): PixiStage {
            return checkNotNull(stagesById[App.currentId()])
        }
    }

    interface StageFactory {
        fun create(renderer: StageRenderer): PixiStage
    }

    val glEventsN: FunctionSignal<GlDrawEvent> = FunctionSignal()
    val glEventsM: FunctionSignal<GlEvent> = FunctionSignal()
    val interactiveChangedEvent: FunctionSignal<Any?> = FunctionSignal()
    /** Runs [lambda] on the GL thread after the current frame. */
    fun post(lambda: () -> Unit) = renderer.postToGlThread(lambda)

    val renderer: StageRenderer
    private var textStyleOrNull: UiAtlas? = null
    val stageId: Long
    /**
     * Handle passed to the native physics API on every frame; it stays 0 until something assigns
     * it.
     */
    var physicsWorld = 0L
    /**
     * True when width <= height
     */
    private var portrait = false

    val colorMultiplier = ColorUtil.createColorTransform()
    val colorOffset = ColorUtil.createColorTransform()
    val colorTint = ColorUtil.createColorTransform()
    @JvmField
    var sizeChangedEvent = FunctionSignal<Any?>()
    val layoutEvent = FunctionSignal<KeyEvent2>()
    val periodicEvent = FunctionSignal<Any?>()
    private var stageColor = 0
    val stageColorRgb = floatArrayOf(0f, 0f, 0f)
    var width = 0
        private set
    var height = 0
        private set
    private var timer: RsTimer
    val updater: InteractionManager by lazy { InteractionManager(this) }
    val boxManager: BoxManager by lazy { BoxManager(this) }
    val font: FontManager by lazy { FontFactory.createFont(renderer) }
    val ui: UiManager by lazy { UiManager(this) }

    /** The stage's [ui], under the name the wallpaper's views use. */
    fun getUiManager(): UiManager = ui



    /**
     * Reading before any assignment throws. Setting also hands the atlas to font, which creates
     * the font manager if it did not exist yet.
     */
    var textStyle: UiAtlas
        get() = checkNotNull(textStyleOrNull)
        set(value) {
            textStyleOrNull = value
            font.setTexture(value)
        }

    private val timerListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            periodicEvent.fire(null)
        }
    }

    /**
     * A new stage with the same id replaces the earlier map entry. Setting stage to this makes the
     * root its own stage.
     */
    init {
        this.renderer = renderer
        this.stageId = App.currentId()
        stagesById[stageId] = this
        stage = this
        // 12 * 3600 * 1000 is 43,200,000, which is twelve hours in milliseconds; each tick fires
        // periodicEvent.
        timer = RsTimer(12 * 3600 * 1000L)
        timer.tickEvent.add(timerListener)
        timer.start()
        isInteractive = true
    }

    fun dispatchGlEventM(glEvent: GlEvent) {
        glEventsM.fire(glEvent)
    }

    fun dispatchGlEventN(glEvent: GlDrawEvent) {
        glEventsN.fire(glEvent)
    }

    fun dispatchRsEvent(rsEvent: TouchEvent, timestamp: Long) {
        updater.onTouchEvent2(rsEvent, timestamp)
    }

    fun isPortrait(): Boolean {
        return portrait
    }

    /**
     * The top byte is ignored. For example, 0x317eba gives 49/255, 126/255 and 186/255, about
     * 0.19, 0.49 and 0.73.
     */
    fun setStageColor(color: Int) {
        this.stageColor = color
        this.stageColorRgb[0] = ((color shr 16) and 0xff) / 255f
        this.stageColorRgb[1] = ((color shr 8) and 0xff) / 255f
        this.stageColorRgb[2] = ((color) and 0xff) / 255f
    }

    /**
     * Sets the portrait flag and fires interactiveChangedEvent only when the value actually
     * changes.
     */
    fun updateInteractive(value: Boolean) {
        if (portrait == value) return
        portrait = value
        interactiveChangedEvent.fire(null)
    }

    /**
     * Repeated calls with the same size do nothing. For example, 1080x1920 is portrait, and a
     * square also counts as portrait.
     */
    fun setStageSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        updateInteractive(width <= height)
        sizeChangedEvent.fire(null)
    }

    /**
     * Returns 1 in portrait and 2 otherwise.
     */
    fun getInputMode(): Int {
        return if (portrait) {
            1
        } else {
            2
        }
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.stageRoot = this
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.stageRoot = this
    }

    override fun doDispose() {
        // Touching the lazy font, ui and boxManager here creates them if they were never used.
        if (stagesById[stageId] === this) stagesById.remove(stageId)
        font.invalidateAll()
        this.textStyleOrNull?.dispose()
        this.textStyleOrNull = null
        ui.dispose()
        boxManager.cancelValidation()
        timer.tickEvent.remove(timerListener)
        timer.stop()
    }

    override fun frameUpdate(time: Long) {
        // Milliseconds become seconds as a float, so 16 becomes 0.016.
        NativeHolder.getNative().getPhysicsApi().updateWorld(physicsWorld, time / 1000.0f)
        // The size is read once, so children appended during the loop are first updated on the
        // next frame.
        val size = children.size
        for (i in 0 until size) {
            children[i].frameUpdate(time)
        }
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.stageRoot = null
    }

}
