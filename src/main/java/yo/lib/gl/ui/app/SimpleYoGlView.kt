/*
 * Runs a GL surface whose startup is a composite preload task that subclasses fill in
 * doGlSurfaceCreated(preloadTask) before it starts. On success the view builds a HUD only if a UI
 * atlas task was set up through preloadXxhdpiUiAtlasTask, lays it out, and from then on lays it
 * out again on every stage size change. Each frame update calls doDrawFrame, records renderer
 * statistics and, when a monitor TextView is set, posts text from doFormatMonitor to the main
 * thread. Button clicks are likewise posted to the main thread. Disposal cancels a still-running
 * preload and removes the resize listener only when preload had succeeded.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import kotlin.math.floor
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.system.PathHolder
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.ControlStyle
import rs.lib.mp.gl.ui.RsUiSkin
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.gl.AppGlSurface
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.GlRootView
import yo.lib.mp.gl.view.ViewResources

/**
 * Open GLES-capable surface view. Manages GLES view initialization.
 */
@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : AppGlSurface(activity) {
    /**
     * Assigned in doGlSurfaceCreated; doDispose checks isInitialized because disposal may happen
     * before the surface was ever created.
     */
    private lateinit var glPreloadTask: CompositeTask
    /**
     * Set only after a successful preload, which is also when onResize gets registered, so it
     * guards the matching removal.
     */
    protected var isGlPreloaded: Boolean = false
    /**
     * Non-null only after preloadXxhdpiUiAtlasTask; it decides both whether a HUD is created and
     * whether doLayout does anything.
     */
    protected var uiAtlasTask: TextureAtlasLoadTask? = null
    protected var monitorTextView: TextView? = null

    /**
     * Receives a copy of the monitor text each time a monitor update runs.
     */
    protected val charArray = CharArray(128)
    /**
     * Set in doCreateHud, which runs under the same uiAtlasTask check that doLayout uses before
     * touching it.
     */
    private lateinit var buttonContainer: LayoutBox
    protected var lastFps: Int = 0
    protected var lastDrawCount: Int = 0
    protected var lastTotalQuadCount: Int = 0

    private val onResize = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            layout()
        }
    }
    /**
     * Posting moves doAAction onto the main thread instead of running it inside the click event.
     */
    private val onAAction = object : ObjectEventListener<ButtonWidget> {
        override fun onEvent(value: ButtonWidget) {
            App.getMainThread().postTask { doAAction() }
        }
    }
    private val onBAction = object : ObjectEventListener<ButtonWidget> {
        override fun onEvent(value: ButtonWidget) {
            App.getMainThread().postTask { doBAction() }
        }
    }

    /**
     * Creates and starts the GL preload task when the surface is created.
     */
    override fun doGlSurfaceCreated() {
        // Stored before the subclass hook runs so doDispose can cancel it.
        val task = CompositeTask().also {
            glPreloadTask = it
        }
        renderer.onFrameUpdate.add(::onDrawFrame)
        task.name = "glPreload"
        task.onFinishCallbackFun = ::onGlPreloadFinish
        // Subclasses add their subtasks here, before start.
        doGlSurfaceCreated(task)
        task.start()
    }

    protected abstract fun doGlSurfaceCreated(preloadTask: CompositeTask)

    protected override fun doDispose() {
        if (::glPreloadTask.isInitialized) {
            if (glPreloadTask.isRunning()) {
                glPreloadTask.cancel()
            }
        }
        if (isGlPreloaded) {
            getStage().sizeChangedEvent.remove(onResize)
        }
        super.doDispose()
    }

    /**
     * Called after the GL preload task has finished successfully.
     */
    open protected fun doGlPreloadFinish() {
    }

    internal fun onGlPreloadFinish(e: TaskEvent) {
        // A failed or cancelled preload leaves isGlPreloaded false, so no HUD, no layout and no
        // resize listener.
        if (!e.task.isSuccess()) {
            return
        }
        isGlPreloaded = true
        if (uiAtlasTask != null) {
            getStage().ui.setResources(ViewResources.getDefault())
            var hud = doCreateHud()
            getStage().addChild(hud)
        }
        doGlPreloadFinish()
        layout()
        // Registered after the first layout so later size changes repeat it.
        getStage().sizeChangedEvent.add(onResize)
    }

    /**
     * Creates the xxhdpi UI atlas root view with dpi 4 and records it; it is not started here.
     * When it finishes it sets the shared text style and installs the theme from doCreateTheme.
     */
    protected fun preloadXxhdpiUiAtlasTask(): GlRootView {
        val task = GlRootView(renderer, PathHolder("xxhdpi/ui.png"), PathHolder("xxhdpi/ui.bin"))
        task.dpi = 4
        task.onFinishCallbackFun = {
            YoStage.instance.textStyle = task.uiAtlasTexture
            getStage().ui.controlStyle = doCreateTheme()
        }
        uiAtlasTask = task
        return task
    }

    protected open fun doCreateTheme(): ControlStyle {
        return RsUiSkin(getStage().ui)
    }

    private fun doCreateHud(): DisplayObjectContainer {
        buttonContainer = doCreateButtonContainer()
        return buttonContainer
    }

    private fun doCreateButtonContainer(): LayoutBox {
        val ui = getStage().ui
        val layout = HorizontalLayout()
        layout.gap = 8 * ui.scale
        val buttonContainer = LayoutBox(layout)
        doFillButtons(buttonContainer)
        return buttonContainer
    }

    /**
     * Adds nothing, so the HUD container starts empty.
     */
    private fun doFillButtons(buttonContainer: LayoutBox) {
    }

    protected open fun doLayout() {
        if (uiAtlasTask == null) return
        val ui = getStage().ui
        // Padding follows the UI scale, e.g. scale 2 gives 16.
        val padding = 8 * ui.scale
        // Validating first makes the container width current before it is used for the right
        // alignment.
        buttonContainer.validateNow()
        val ww = getStage().width
        // Right-aligned at the top. With stage width 1080, container width 200 and scale 2
        // (padding 16), x = 864.
        buttonContainer.x = ww - buttonContainer.width - padding
        buttonContainer.y = padding
    }

    private fun layout() {
        doLayout()
    }

    /**
     * Calls doDrawFrame first, then records fps, batch size as draw count and max batch size as
     * quad count.
     */
    internal fun onDrawFrame() {
        doDrawFrame()
        lastFps = renderer.fps
        lastDrawCount = renderer.batchSize
        lastTotalQuadCount = renderer.maxBatchSize

        if (monitorTextView != null) {
            // Formatting runs inside the posted task, so it reads whichever frame statistics are
            // current when the main thread gets to it.
            App.getMainThread().postTask {
                val monitorBuilder = doFormatMonitor()
                monitorBuilder.getChars(0, monitorBuilder.length, charArray, 0)
                monitorTextView?.setText(monitorBuilder.toString())
            }
        }
    }

    /**
     * Builds an A and a B button whose clicks post doAAction and doBAction respectively.
     */
    protected fun fillABButtons(buttonContainer: LayoutBox) {
        ButtonWidget().apply {
            init()
            clickEvent.add(onAAction)
            setLabelText("A")
            buttonContainer.addChild(this)
        }
        ButtonWidget().apply {
            init()
            clickEvent.add(onBAction)
            setLabelText("B")
            buttonContainer.addChild(this)
        }
    }

    /**
     * Do nothing. Template method called from onA button clicked handler
     */
    open protected fun doAAction() {
        // nothing, to be implemented in child classes
    }

    /**
     * Do nothing. Template method called from onB button clicked handler
     */
    open protected fun doBAction() {
        // nothing, to be implemented in child classes
    }

    open protected fun doDrawFrame() {
        // implement in descendant classes
    }

    open protected fun doFormatMonitor(): StringBuilder {
        val monitorBuilder = StringBuilder()
        monitorBuilder.setLength(0)
        monitorBuilder.append("FPS: " + lastFps + "  Draw count: " + lastDrawCount).append("\n")

        // Used heap in MB is total minus free, each divided by 1048576.
        val mem = (1.0 * Runtime.getRuntime().totalMemory() / 1048576) - (1.0 * Runtime.getRuntime().freeMemory() / 1048576)
        val maxMem = 1.0 * Runtime.getRuntime().maxMemory() / 1048576
        // Floors to one decimal, e.g. 123.456 MB shows as 123.4.
        monitorBuilder.append("Memory: ").append(floor(mem * 10.0) / 10f).append("/").append(floor(maxMem * 10.0) / 10.0).append(" MB")
        return monitorBuilder
    }

    protected fun fullFormatMonitor(): StringBuilder {
        val monitorBuilder = StringBuilder()
        monitorBuilder.setLength(0)
        monitorBuilder
                .append("FPS: ").append(lastFps).append("\n")
                .append("Draw count: ").append(lastDrawCount).append("\n")
                .append("Quad count: ").append(lastTotalQuadCount).append("\n")

        val mem = 1.0 * Runtime.getRuntime().totalMemory() / 1048576 - 1.0 * Runtime.getRuntime().freeMemory() / 1048576
        val maxMem = 1.0 * Runtime.getRuntime().maxMemory() / 1048576
        // Same memory figures floored to two decimals, e.g. 123.456 becomes 123.45.
        monitorBuilder.append("Memory: ").append(floor(mem * 100.0) / 100f).append("/").append(floor(maxMem * 100.0) / 100.0).append(" MB").append("\n").append("\n")

        val glMem = renderer.getUsedMemoryMb()
        monitorBuilder.append("App Texture Manager: ").append("" + glMem).append(" MB").append("\n")
                .append("Total: ").append(floor(glMem + floor(1.0 * Runtime.getRuntime().totalMemory() / 1048576)) * 100.0 / 100.0).append(" MB")
        return monitorBuilder
    }
}
