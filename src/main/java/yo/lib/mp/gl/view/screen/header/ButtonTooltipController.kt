/*
 * Attaches a guided tooltip to a landscape button. show() takes over the button's click action,
 * highlights the button and places a Tooltip on the owning screen at the button's global bounds.
 * While the tooltip is shown, stage touches, stage resizes and screen validation either keep it
 * laid out or end it. Every exit goes through removeAndNotify, which restores the button,
 * unsubscribes everything and fires actionSignal with a ButtonGuideEvent carrying the exit code.
 * setLabelText must run before show, and show must run before dismiss, because both fields are
 * lateinit.
 */
package yo.lib.mp.gl.view.screen.header

import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.ui.Tooltip
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.gl.view.screen.LandscapeButton

class ButtonTooltipController(
    private val button: LandscapeButton,
    private val onButtonPress: (() -> Unit)?
) {
    /**
     * Ends the guide as a dismissal once the tooltip reports state 2.
     */
    private val tooltipStateListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (tooltip.state == 2) {
                dismiss()
            }
        }
    }
    private lateinit var labelText: String
    private lateinit var tooltip: Tooltip
    private var listening = false
    private val actionListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as TouchEvent
            // Touches on the button itself are ignored so that its replaced click action can run
            // instead.
            if (event.target == button) return
            val stage = getOwnerScreen().requireStage()
            // Unsubscribes on the first outside touch, so only one such touch is ever handled.
            if (listening) {
                stage.updater.touchDispatcher.removeListener(this)
                listening = false
            }
            // Code 1 ends the guide. Code 2 only hides the tooltip, which leaves the button
            // highlighted and its click action replaced. Any other value throws.
            when (actionCode) {
                1 -> dismiss()
                2 -> tooltip.isVisible = false
                else -> {
                    throw RuntimeException("Unexpected action")
                }
            }
        }
    }
    @JvmField
    var actionSignal: FunctionSignal<Event> = FunctionSignal()
    @JvmField
    var actionCode: Int = 1
    private val layoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val controller = this@ButtonTooltipController
            val stage = tooltip.requireStage()
            // After an outside touch the tooltip stays as that touch left it.
            if (!controller.listening) return
            val visible = !DeviceInfo.isReleaseMode() || stage.isInteractive
            tooltip.isVisible = visible
            if (visible) {
                controller.tooltip.layout(controller.computeTooltipBounds())
            }
        }
    }
    private val positionListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            tooltip.layout(computeTooltipBounds())
        }
    }
    /**
     * Runs the caller's press handler, or the button's default action when none was given, then
     * ends the guide with code 2.
     */
    private val buttonAction: (() -> Unit) = {
        if (onButtonPress != null) {
            onButtonPress.invoke()
        } else {
            button.defaultClickAction.invoke()
        }
        removeAndNotify(2)
    }

    fun show() {
        // Only one controller guides a button at a time, so a previous one is dismissed first and
        // fires its own event.
        var onDismiss = button.guideController
        onDismiss?.dismiss()
        button.guideController = this

        button.clickAction = buttonAction
        button.highlight()

        val screen = getOwnerScreen()
        screen.validationEvent.addListener(positionListener)
        val stage = screen.requireStage()
        val density = stage.ui.scale
        tooltip = Tooltip()
        tooltip.stateSignal.listen(tooltipStateListener)
        // The width cap scales with UI density; for example, scale 2 gives 600.
        tooltip.maxWidth = 300 * density
        tooltip.text = LocalizedStrings.translate(labelText)
        screen.addChild(tooltip)
        tooltip.layout(computeTooltipBounds())
        // In release builds a non-interactive stage keeps the tooltip hidden, and layoutListener
        // repeats this check on each resize.
        if (!stage.isInteractive && DeviceInfo.isReleaseMode()) tooltip.hide() else tooltip.show()
        listening = true
        stage.updater.touchDispatcher.addListener(actionListener)
        stage.sizeChangedEvent.addListener(layoutListener)
    }

    fun dismiss() {
        removeAndNotify(1)
    }

    fun setLabelText(text: String) {
        labelText = text
    }

    /**
     * Undoes each step of show. The action is 1 for a dismissal and 2 for a button press, and it
     * reaches listeners inside the event.
     */
    private fun removeAndNotify(action: Int) {
        button.clickAction = button.defaultClickAction
        button.unhighlight()
        tooltip.dispose()
        if (listening) {
            getOwnerScreen().requireStage().updater.touchDispatcher.removeListener(actionListener)
            listening = false
        }
        getOwnerScreen().validationEvent.removeListener(positionListener)
        getOwnerScreen().requireStage().sizeChangedEvent.removeListener(layoutListener)
        button.guideController = null
        actionSignal.fire(ButtonGuideEvent(this, action))
    }

    private fun getOwnerScreen(): LandscapeScreen {
        return (button.view.screen)
    }

    private fun computeTooltipBounds(): Rect2 {
        val button = button
        val result = Point2()
        // Converts the button's local origin to global coordinates in place.
        button.localToGlobal(result, result)
        val buttonRect = Rect2(result.data[0], result.data[1], button.getWidth(), button.getHeight())
        // A button wholly left of the screen is pulled in the same way; for example, x -70 with
        // width 30 becomes -30.
        if (buttonRect.x + buttonRect.width < 0) {
            buttonRect.x = -buttonRect.width
        }
        // A button wholly past the top edge is pulled to sit just above zero, e.g. y -100 with
        // height 40 becomes -40.
        if (buttonRect.y + buttonRect.height < 0) {
            buttonRect.y = -buttonRect.height
        }
        return buttonRect
    }

    companion object

    class ButtonGuideEvent(val controller: ButtonTooltipController, val action: Int) : Event("buttonGuide")
}
