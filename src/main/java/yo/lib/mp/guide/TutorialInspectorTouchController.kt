/*
 * Teaches the user to tap the temperature indicator. A finger image points at the indicator, a
 * centred label explains the gesture, and a timer pulses the inspector folder's alpha. start must
 * run first, because every later step reads the fields it assigns; it hooks up the indicator, the
 * clock, the inspector tap and the timer, then builds the hints. Events from the clock, indicator,
 * screen, stage and overlay all lead to updateVisibility or updateFingerPosition. A tap on the
 * inspector ends the tutorial: it removes every listener and both hints, then fires finishedEvent.
 */
package yo.lib.mp.guide

import kotlin.math.abs
import kotlin.math.min
import rs.core.App
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TextureBitmap
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.ui.TemperatureIndicator
import yo.lib.mp.gl.ui.inspector.InspectorFolder
import yo.lib.mp.window.YoWindow

class TutorialInspectorTouchController(private val window: YoWindow) {

    /**
     * A hand pointing a finger
     */
    private lateinit var fingerImage: TextureBitmap
    private lateinit var descriptionLabel: ButtonWidget
    /**
     * The scale comes from GuideLayout and is multiplied by the UI scale when the finger image is
     * built.
     */
    private var fingerScale: Float = 0f
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timer: RsTimer
    val finishedEvent = UnitSignal()
    private var started = false

    private val clockListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateVisibility()
        }
    }

    private val rootResizeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFingerPosition()
        }
    }

    private val indicatorMoveListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            updateFingerPosition()
        }
    }

    private val indicatorListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    private val inspectorClickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            finishTutorial()
        }
    }

    private val displayResizeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFingerPosition()
        }
    }

    private val layoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    // Pulses the inspector folder alpha between 0.2 and 1 once a second
    private val timerListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            // Worked example: 250 ms into a second gives |0.25 - 0.5| * 1.6 + 0.2 = 0.6. At 0 ms
            // the alpha is 1, and at 500 ms it is 0.2.
            val alpha = abs((App.currentTimeMillis() % 1000).toFloat() / 1000 - 0.5f) * 0.8f * 2 + 0.2f
            inspectorFolder.alpha = alpha
        }
    }

    private fun finishTutorial() {
        Analytics.sendEvent("tut_inspector_touch_done", null)
        // The completion flag is written later on the main thread, while the hints are torn down
        // right away on the current thread.
        App.getMainThreadController().postTask {
            GeneralOptions.tutorial_inspector_complete = true
        }
        hideHints()
    }

    private fun hideHints() {
        // Each removal here matches a registration in start or showHints. Resetting the alpha
        // leaves the folder fully opaque after the pulse.
        timer.stop()
        timer.tickEvent.removeListener(timerListener)
        inspectorFolder.alpha = 1f
        val clock = window.sceneModel.momentModel.clock
        inspectorFolder.tapEvent.removeListener(inspectorClickListener)
        clock.changeEvent.removeListener(clockListener)
        val glView = window.glView
        val appScreen = glView.screen
        val stage = glView.stage
        appScreen.sizeChanged.removeListener(rootResizeListener)
        indicator.sizeChanged.removeListener(indicatorMoveListener)
        indicator.expandedEvent.removeListener(indicatorListener)
        stage.sizeChangedEvent.removeListener(displayResizeListener)
        glView.overlayHost.container.visibilitySignal.removeListener(layoutListener)
        // Each hint is removed only if it is still attached to a parent.
        if (fingerImage.parent != null) {
            stage.removeChild(fingerImage)
        }
        if (descriptionLabel.parent != null) {
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }
        // Fired last, after every listener is removed and both hints are gone.
        finishedEvent.fire()
    }

    private fun updateFingerPosition() {
        // Hidden or detached hints skip layout. updateVisibility calls this again whenever the
        // finger changes visibility.
        if (!fingerImage.isVisible) return
        if (indicator.parent == null) {
            return
        }
        val glView = window.glView
        val stage = glView.stage
        val screen = glView.screen
        val dpiScale = stage.ui.scale
        // Validating first makes the indicator's position and size reflect the latest layout.
        indicator.validate()
        // The finger sits at the indicator's leading edge: its right edge in right-to-left
        // locales, its left edge otherwise. It sits 2 UI-scaled units below the indicator's
        // bottom.
        val x = if (LocalizedStrings.rightToLeft) {
            indicator.x + indicator.width
        } else {
            indicator.x
        }
        val point = Point2(
                x,
                indicator.y + indicator.height + 2 * dpiScale
        )
        // The point goes through global space, from the indicator's parent into the finger's
        // parent, because the two parents can differ.
        indicator.requireParent().localToGlobal(point, point)
        fingerImage.requireParent().globalToLocal(point, point)
        fingerImage.x = point.data[0]
        fingerImage.y = point.data[1]
        // The finger is tilted by 45 degrees, in the opposite direction for right-to-left locales.
        fingerImage.rotation = if (LocalizedStrings.rightToLeft) -kotlin.math.PI.toFloat() / 4 else kotlin.math.PI.toFloat() / 4
        // The label is validated before and after maxWidth is set, so the centring below uses the
        // width of the rewrapped text.
        descriptionLabel.validateNow()
        // The label width is the stage width minus 10 units, capped at 300 units, all UI-scaled.
        // At scale 2 on a 500-wide stage this is min(480, 600) = 480.
        val labelWidth = min((stage.width - 10 * dpiScale), 300 * dpiScale)
        descriptionLabel.ensureLabel().maxWidth = labelWidth
        descriptionLabel.requestRedraw()
        descriptionLabel.validateNow()
        val labelX = (stage.width / 2 - descriptionLabel.width / 2).toInt()
        // Worked example: a header 100 high at scale 2 gives 100 + 50 + 100 = 250.
        val labelY = (screen.header.getHeight() + 25 * dpiScale).toInt() + (50 * dpiScale).toInt()
        descriptionLabel.x = labelX.toFloat()
        descriptionLabel.y = labelY.toFloat()
    }

    private fun updateVisibility() {
        val model = window.sceneModel
        val glView = window.glView
        val appScreen = glView.screen
        val clock = model.momentModel.clock
        val layout = glView.overlayHost.container
        val inspectorModel = appScreen.inspectorFolderController.inspectorPanel
        // The hints show only while the indicator is expanded, the inspector is not in full view,
        // the clock is live and the overlay container is hidden.
        val isVisible = indicator.expanded && !inspectorModel.isFullViewActive() && clock.isLive() && !layout.isVisible
        // Work happens only when visibility changes. Hiding also stops the pulse timer and
        // restores full alpha.
        if (fingerImage.isVisible != isVisible) {
            fingerImage.isVisible = isVisible
            descriptionLabel.isVisible = isVisible
            updateFingerPosition()
            timer.setRunning(isVisible)
            if (!isVisible) {
                inspectorFolder.alpha = 1f
            }
        }
    }

    private fun showHints() {
        val glView = window.glView
        val screen = glView.screen
        val stage = glView.stage
        val ui = stage.ui
        val dpiScale: Float = ui.scale
        fingerScale = GuideLayout.scale
        fingerImage = TextureBitmap((window.stage ?: error("Required value was null.")).getTexture("finger"))
        // With the pivot at (72, 0), position and rotation both refer to that point of the image.
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = fingerScale * dpiScale
        fingerImage.scaleY = fingerScale * dpiScale
        stage.addChild(fingerImage)

        val descriptionLabel = ButtonWidget()
        descriptionLabel.setAlphaKey("alpha")
        descriptionLabel.setColorKey("color")
        descriptionLabel.isInteractive = false
        descriptionLabel.fontStyle = checkNotNull(ui.controlStyle).mediumFontStyle
        descriptionLabel.setVisibilityBinding(screen.hudReadConflict)
        screen.addChild(descriptionLabel)
        this.descriptionLabel = descriptionLabel
        val text = LocalizedStrings.translate("Tap the temperature to reveal weather information")
        descriptionLabel.setLabelText(text)

        stage.sizeChangedEvent.addListener(displayResizeListener)
        // The finger is positioned once here, before the listeners that keep it in place are
        // added.
        updateFingerPosition()
        screen.sizeChanged.addListener(rootResizeListener)
        indicator.sizeChanged.addListener(indicatorMoveListener)
        indicator.expandedEvent.addListener(indicatorListener)
        glView.overlayHost.container.visibilitySignal.addListener(layoutListener)
        // Sets the starting visibility, which also starts or stops the timer already running from
        // start.
        updateVisibility()
    }

    fun start() {
        // A repeated call is reported but still continues, so it registers the listeners again.
        if (started) {
            CrashReporter.logException(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }
        started = true
        Analytics.sendEvent("tut_inspector_touch_start", null)
        val glView = window.glView
        val appScreen = glView.screen
        indicator = appScreen.inspectorFolderController.temperatureIndicator
        val clock = window.sceneModel.momentModel.clock
        clock.changeEvent.addListener(clockListener)
        appScreen.inspectorFolderController.inspectorPanel.let {
            inspectorFolder = it
            it.tapEvent.addListener(inspectorClickListener)
        }
        timer = RsTimer(16)
        timer.tickEvent.addListener(timerListener)
        timer.start()
        // This must follow the assignments above, because the position and visibility updates
        // inside it read indicator, inspectorFolder and timer.
        showHints()
    }
}
