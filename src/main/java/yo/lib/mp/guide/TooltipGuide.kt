/*
 * Shows a tooltip next to a button that a subclass supplies, for as long as the guide runs. launch
 * sends an optional analytics event and builds the tooltip on the GL thread. createTooltip
 * highlights the button and registers its listeners, and detachTooltip, posted from onFinishing,
 * removes those listeners and disposes the tooltip. The tooltip's own finish event posts to the
 * main thread, which may record the feature as seen and then finishes the guide.
 */
package yo.lib.mp.guide

import rs.core.App
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.service.Analytics
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.ui.Tooltip
import yo.core.options.GeneralOptions

/**
 * Implements a guide in a form a tooltip pointing to a widget.
 */
abstract class TooltipGuide(host: GuideController) : TimedGuide(host) {

    protected var tooltipVisible: Boolean = false
    var tooltipTitle: String? = null
    var helpText: String? = null
    var serviceKey: String? = null
    protected lateinit var tooltip: Tooltip

    private val skinListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            tooltip.close()
        }
    }

    /**
     * Takes the button's top-left corner in global coordinates. If the rectangle lies wholly left
     * of or above zero, it is moved so its far edge sits on zero. For example, x = -300 with width
     * 100 becomes x = -100.
     */
    private fun computeBounds(button: ButtonWidget): Rect2 {
        val point = Point2(0f, 0f)
        button.localToGlobal(point, point)
        val bounds = Rect2(point.data[0], point.data[1], button.width, button.height)
        if (bounds.x + bounds.width < 0) {
            bounds.x = 0 - bounds.width
        }
        if (bounds.y + bounds.height < 0) {
            bounds.y = 0 - bounds.height
        }
        return bounds
    }

    private fun detachTooltip() {
        // Finishing can happen before the GL-thread task in launch has created the tooltip, and
        // then there is nothing to detach.
        if (!this::tooltip.isInitialized) return
        val screen = screen
        val button = getButton()
        button.clickEvent.removeListener(skinListener)
        val skin = button.defaultSkin as AlphaSkin
        skin.stopHighlight()
        screen.sizeChanged.removeListener(stageListener)
        val stage = screen.stage
        if (stage != null) {
            val updater = stage.updater
            if (updater != null) {
                val dispatcher = updater.touchDispatcher
                if (dispatcher != null) {
                    dispatcher.removeListener(stageResizeListener)
                }
            }
        }
        tooltip.onFinish.removeListener(finishListener)
        tooltip.dispose()
    }

    private fun createTooltip() {
        val screen = screen
        val dpiScale = screen.requireStage().ui.scale
        val button = getButton()
        val skin = button.defaultSkin as AlphaSkin
        skin.startHighlight()
        tooltip = Tooltip()
        tooltip.onFinish.addDynamicListener(finishListener)
        tooltip.text = tooltipTitle
        // The tooltip shows for ten seconds. Its maximum width is 250 units scaled by the UI
        // scale, so 500 at scale 2.
        tooltip.durationMs = 10000L
        tooltip.maxWidth = 250f * dpiScale
        tooltip.target = button
        tooltip.open()
        screen.addChild(tooltip)
        val bounds = computeBounds(button)
        tooltip.targetBounds = bounds

        // Clicking the button closes the tooltip, and a screen size change moves it to the
        // button's new bounds.
        button.clickEvent.addListener(skinListener)
        screen.sizeChanged.addListener(stageListener)
        screen.requireStage().updater.touchDispatcher.addListener(stageResizeListener)
    }

    protected abstract fun getButton(): ButtonWidget

    /**
     * True once the guide is launched and more than 5000 ms have passed since launchTime.
     */
    fun isTimedOut(): Boolean = isLaunched && App.currentTimeMillis() - launchTime > 5000

    override fun launch() {
        serviceKey?.let { Analytics.sendEvent(it, null) }
        window.glThreadController.postTask {
            if (disposed) return@postTask
            createTooltip()
        }
    }

    override fun onFinishing() {
        super.onFinishing()
        window.glThreadController.postTask {
            detachTooltip()
        }
    }

    private val finishListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Only a close reason of 2 marks helpText as a seen feature. finish runs only if the
            // guide is still active when the posted task runs.
            val isFeatureSeen = tooltip.closeReason == 2
            App.getMainThreadController().postTask {
                if (isFeatureSeen) {
                    helpText?.let { GeneralOptions.markFeatureSeen(it) }
                }
                if (active) {
                    finish()
                }
            }
        }
    }

    private val stageListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val button = getButton()
            val bounds = computeBounds(button)
            val stage = tooltip.stage
            // New bounds are applied only while the tooltip is attached to a stage.
            if (stage != null) {
                tooltip.targetBounds = bounds
            }
        }
    }

    private val stageResizeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            tooltipVisible = true
        }
    }
}
