/*
 * Base class for inspector panels. It builds a horizontally laid out scrolled container, with an
 * optional header and a crumb bar. It reads text colour and alpha from the stage's UI style and
 * reloads them whenever that style changes. A FlickScroller is attached only while the panel is
 * parented, world-enabled and not a background. Subclasses supply the font, the skin, the content
 * layout and the reaction to moment changes.
 */
package yo.lib.mp.gl.ui.inspector

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.ui.FlickScroller
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.core.location.moment.MomentModel
import yo.lib.mp.gl.ui.TimeLabel
import yo.lib.mp.gl.ui.crumbBar.CrumbBar

abstract class BaseInspectorView(momentModel: MomentModel) : UiControl() {
    protected lateinit var scrolledContainer: LayoutBox
    var header: DisplayObjectContainer? = null
    protected var dirty = false
    private var styleAlpha = 0f
    var momentModel: MomentModel = momentModel
    private val internalEvent = FunctionSignal<Any?>()
    var onChange = FunctionSignal<Any?>()
    /**
     * Scrolls this control by touch; updateLayoutAttachment attaches and detaches it.
     */
    val layoutManager = FlickScroller(this)
    private var crumbBarEnabled = true
    /**
     * Created on first read of crumbBar, which doInit and setCrumbBarEnabled both make.
     */
    private val crumbBarLazy by lazy {
        createCrumbBar()
    }
    var visibleInWorld = true

    /**
     * An inspector drawn behind other content (a wallpaper's, under the home screen's icons): its
     * lines are not scrolled by touch.
     */
    var isBackground = false
    protected var items: MutableList<Any?> = ArrayList()
    protected var shape = Rect2()
    protected var spacing = 5
    private var styleColor = 0xffffff

    /**
     * Runs on every UI style change: it reloads colour and alpha first, so that onMomentChanged
     * sees the new values.
     */
    private val stageEventListener = ObjectEventListener<Any?> { _: Any?->
        loadStyle()
        onMomentChanged()
    }

    protected abstract fun createFont(): TextField

    protected abstract fun createSkin(): TimeLabel?

    protected abstract fun onMomentChanged()

    abstract fun layoutContent()

    private fun createCrumbBar(): CrumbBar {
        return CrumbBar()
    }

    private fun loadStyle() {
        // requireStage means this may only run while on stage; the isWorldEnabled setter checks
        // for that.
        val stage = requireStage()
        val ui = stage.ui
        styleColor = ui.getColor("color")
        val a = ui.getAlpha("alpha")
        // Alpha is halved while the world is disabled
        styleAlpha = if (a.isNaN() || isWorldEnabled) a else a * 0.5f
    }

    private fun updateLayoutAttachment() {
        // Compares the wanted state with the scroller's current listener state, so a repeated call
        // never attaches twice.
        val enabled = parent != null && isWorldEnabled && !isBackground
        if (layoutManager.hasMotionListener() == enabled) return
        if (enabled) {
            layoutManager.attachTarget(this)
            return
        }
        layoutManager.detachTarget()
    }

    override fun doDispose() {
        // The scroller is only disposed if doInit ran.
        if (!isInitialized) return
        layoutManager.dispose()
    }

    override fun doInit() {
        handlesMotion = true
        scrolledContainer = LayoutBox(HorizontalLayout()).apply {
            name = "container"
            clipRect = null
        }
        layoutManager.apply {
            touchEnabled = true
            canScrollDown = true
        }
        header?.let { addChild(it) }
        addChild(scrolledContainer)
        // The crumb bar is added after the container, so it comes last among the children.
        if (crumbBarEnabled) addChild(crumbBar)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        loadStyle()
        requireStage().ui.onChange.addListener(stageEventListener)
        updateLayoutAttachment()
    }

    override fun doStageRemoved() {
        // The listener is removed before super.doStageRemoved, while requireStage can still return
        // the stage.
        requireStage().ui.onChange.removeListener(stageEventListener)
        updateLayoutAttachment()
        super.doStageRemoved()
    }

    val crumbBar: CrumbBar
        get() = crumbBarLazy

    val font: TextField
        get() = createFont()

    val alpha2: Float
        get() = styleAlpha

    /**
     * The text colour and alpha of the style sheet, as the inspector's lines read them.
     */
    val textColor: Int
        get() = styleColor

    val textAlpha: Float
        get() = styleAlpha

    val color2: Int
        get() = styleColor

    val skinItem: TimeLabel?
        get() = createSkin()


    override fun isMotionHandled(e: TouchEvent): Boolean {
        // Touches are not handled here while the flick scroller is dragging.
        return super.isMotionHandled(e) && !layoutManager.isDragging()
    }

    fun isCrumbBarEnabled(): Boolean {
        return crumbBarEnabled
    }

    fun setCrumbBarEnabled(value: Boolean) {
        if (crumbBarEnabled == value) return
        crumbBarEnabled = value
        // Reading crumbBar creates the bar even when disabling, before it is removed.
        DisplayUtils.addOrRemoveChild(this, crumbBar, value)
    }

    protected fun refreshAppearance() {
        loadStyle()
        layoutContent()
    }

    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            if (super.isWorldEnabled == value) return
            super.isWorldEnabled = value
            updateLayoutAttachment()
            // Style and layout are refreshed only on stage, because loadStyle needs the stage.
            if (stage != null) refreshAppearance()
        }
}
