/*
 * Runs a step-by-step on-screen guide that teaches the user to swipe the scene through time and
 * then return to live time. start() adds a finger image, an arrow, a text label and a close button
 * to the screen, and subscribes to touch, swipe, clock-change, locale and screen-validation
 * events. Those listeners move `step` from 1 (first swipe) to 2 (second swipe) to 3 (press LIVE)
 * to 4 (done). A timer drives handleTimerTick, which animates the finger in steps 1 and 2 and ends
 * the tutorial after a stretch with no activity, or after a delay once it is complete. layoutViews
 * places the views for the current step, and stopTutorial removes what start() added and fires
 * eventDispatcher.
 */
package yo.lib.mp.guide

import kotlin.math.abs
import kotlin.math.min
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.time.TimeUtil
import yo.core.options.GeneralOptions
import rs.core.locale.LocalizedStrings
import rs.core.now
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.window.YoWindow

/**
 * Tutorial about swipe timeline
 */
class TutorialTimeSwipeController(private val window: YoWindow) {
    /**
     * Set to 1 only when handleTimerTick finds the inactivity deadline passed; nothing here clears
     * it, not even reset().
     */
    var timeoutState: Int = 0
        private set
    /**
     * Tutorial phase: 0 idle or stopped, 1 and 2 waiting for the first and second qualifying
     * swipe, 3 waiting for the LIVE button, 4 completed and fading out.
     */
    var step: Int = 0
        private set
    /**
     * Set by start() and cleared only by reset(); while it is false stopTutorial skips all
     * teardown, because the lateinit views and the timer do not exist yet.
     */
    private var started = false
    private var swipeCount = 0
    /**
     * Clock GMT at the last touch; it stays 0 until the first touch, so swipe events before any
     * touch are ignored.
     */
    private var lastSwipeTime: Long = 0

    private lateinit var fingerImage: TextureBitmap
    private lateinit var arrowMc: TextureBitmap
    private lateinit var descriptionLabel: ButtonWidget
    private lateinit var closeButton: ButtonWidget
    /**
     * GuideLayout.scale, multiplied by the stage UI scale wherever the finger and arrow are sized.
     */
    private var scale = 0f

    private lateinit var timer: RsTimer
    /**
     * Phase origin for the finger's 4000 ms swipe loop in animateFinger.
     */
    private var swipeStartTime: Long = 0

    /**
     * now() plus 10000, pushed forward on every touch, swipe, clock change and step change; steps
     * 1 to 3 end once now() passes it.
     */
    private var deadline: Long = 0

    /**
     * Fires with null from stopTutorial, whatever ended the run: timeout, close button, completion
     * or stop().
     */
    val eventDispatcher = FunctionSignal<Any?>()

    /**
     * When true, start() never starts the timer and animateFinger draws one fixed frame at full
     * alpha.
     */
    var skipAnimation = false
    /**
     * When true, the first qualifying swipe goes straight to step 3, skipping step 2.
     */
    var isLiveMode = false
    var isCompleted = false

    private val timeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onChanged(event as Moment)
        }
        // Any clock change counts as activity; in step 3, a clock that is back at live time
        // finishes the tutorial.
        private fun onChanged(e: Moment) {
            resetDeadline()
            if (step == 3 && window.sceneModel.momentModel.clock.isLive) {
                completeTutorial()
            }
        }
    }

    private val localeListener: Function0<Unit> = fun() {
        window.glThreadController.post {
            refreshDescription()
            layoutViews()
        }
    }

    private val swipeStartListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            resetDeadline()
            // Hides the finger during the user's own touch and records the clock's GMT, so the
            // swipe check can measure how far the time moved.
            fingerImage.isVisible = false
            val time = window.sceneModel.momentModel.clock
            lastSwipeTime = time.computeGmt()
        }
    }

    private val swipeCheckListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            resetDeadline()
            if (lastSwipeTime == 0L) return
            fingerImage.isVisible = true
            val time = window.sceneModel.momentModel.clock
            val diff = time.getGmt() - lastSwipeTime
            // Integer division: a move of 1.9 hours gives 1 and is ignored, so only forward moves
            // of at least two whole hours count; backward moves give a negative quotient and are
            // ignored as well.
            if (diff / TimeUtil.HOUR < 2) {
                return
            }
            // This is the second qualifying swipe, or the first in live mode. If the clock is off
            // live, the arrow goes and step 3 asks for the LIVE button; if the clock is still
            // live, the state is reported and the tutorial ends.
            if (swipeCount >= 1 || isLiveMode) {
                if (!time.isLive) {
                    detachArrow()
                    beginSwipeStep()
                    return
                }
                CrashReporter.recordException(IllegalStateException("TutorialTimeSwipeController, live step missing"))
                stopTutorial()
                return
            }
            // The first qualifying swipe moves to step 2 ("And one more time"); after the
            // increment, the next one takes the branch above.
            if (swipeCount == 0) {
                step = 2
                resetDeadline()
                refreshDescription()
                layoutViews()
            }
            swipeCount++
        }
    }

    private fun resetDeadline() {
        this.deadline = now() + 10000
    }

    /**
     * Called by the timer and from layoutViews. Step 4 means the post-completion delay has
     * elapsed, so the tutorial is torn down.
     */
    private fun handleTimerTick() {
        val time = now()
        if (step == 4) {
            timer.stop()
            stopTutorial()
            return
        }
        if (step == 1 || step == 2 || step == 3) {
            if (time > deadline) {
                timeoutState = 1
                stopTutorial()
            }
        }
        // After a timeout stopTutorial has set step to 0, so this check also returns then.
        if (step != 1 && step != 2) return
        animateFinger()
    }

    private fun animateFinger() {
        val su = window.glView.stage
        val stage = su.ui
        val stageWidth = su.width
        val scale = stage.scale
        // Triangle wave with a 1000 ms period: at now()%1000 = 0 it gives 0.5 + 0.5*2*0.5 = 1.0,
        // and at 500 it gives 0.5, so the arrow pulses between half and full opacity.
        var alpha = 0.5f + abs(((now()) % 1000) / 1000f - 0.5f) * 2 * 0.5f
        var scz = 1f
        if (skipAnimation) {
            alpha = 1f
        }
        arrowMc.alpha = alpha
        val swipeDelta = now() - swipeStartTime
        if (fingerImage.isVisible) {
            // Phase in the loop: 0–0.05 the finger is pressed at 1.3×; 0.05–0.1 it shrinks to 1×;
            // 0.1–0.7 it slides from the arrow's left end to its right end; 0.7–0.75 it grows back
            // to 1.3×; then it holds at the right end. Example: 1600 ms gives q = 0.4, so
            // (0.4-0.1)/0.6 puts it half way along the slide.
            var q = abs((swipeDelta % 4000) / 4000f)
            if (skipAnimation) {
                q = 0.7f
            }
            // start() sets arrowMc's pivotX to half its width, so x is its centre and these are
            // its two ends, shifted right by 20 UI units.
            var xx = arrowMc.x - arrowMc.width / 2 + 20 * scale
            val xx2 = arrowMc.x + arrowMc.width / 2 + 20 * scale
            val yy = arrowMc.y + arrowMc.height / 2
            if (q < 0.05) {
                scz = 1.3f
            } else if (q < 0.1) {
                scz = 1.3f - (q - 0.05f) / 0.05f * 0.3f
            } else if (q < 0.7) {
                xx += (xx2 - xx) * (q - 0.1f) / 0.6f
            } else if (q < 0.75) {
                scz = 1f + (q - 0.7f) / 0.05f * 0.3f
                xx = xx2
            } else {
                scz = 1.3f
                xx = xx2
            }
            // Mirrors the slide for right-to-left locales, matching the arrow that start() flips.
            if (rs.core.locale.LocalizedStrings.rightToLeft) {
                xx = stageWidth - xx
            }
            fingerImage.x = xx
            fingerImage.y = yy
            // this.scale is the guide scale; the local scale is the stage UI scale.
            fingerImage.scaleX = this.scale * scz * scale
            fingerImage.scaleY = this.scale * scz * scale
        }
    }

    private fun refreshDescription() {
        val text = when (step) {
            1 -> LocalizedStrings.translate("Swipe the screen to see weather changes over time")
            2 -> LocalizedStrings.translate("And one more time")
            3 -> LocalizedStrings.translate("Press the 'LIVE' button to return to current time")
            else -> LocalizedStrings.translate("Watch weather with pleasure")
        }
        descriptionLabel.setLabelText(text)
    }


    /**
     * Runs on every screen validation, on locale change and on each step change. It places the
     * label and close button, plus the finger in step 3 and the arrow in steps 1 and 2.
     */
    private fun layoutViews() {
        val screen = window.glView.screen
        val su = window.glView.stage
        val scale = su.ui.scale

        val stageWidth = su.width

        var x = 0
        var y = 0
        val portrait = su.width < su.height
        if (step == 3) {
            val timeControl = screen.liveButtonController.container
            val fingerOffset = 5 * scale
            fingerImage.isVisible = true
            if (fingerImage.isVisible) {
                timeControl.validate()
                // Takes the point at x = 35 UI units, just below the LIVE container, in the
                // container's parent space, and converts it through global coordinates into the
                // finger's parent space. With no parent, the whole layout returns early.
                val p: Point2 = Point2(35 * scale, timeControl.y + timeControl.height)
                val parent = timeControl.parent ?: return
                parent.localToGlobal(p, p)
                val pp: Point2 = fingerImage.requireParent().globalToLocal(p)
                fingerImage.x = pp.values[0]
                fingerImage.y = pp.values[1] + fingerOffset
            }
        }
        descriptionLabel.validateNow()
        // The label wraps at the smaller of stage width minus 10 and 300 UI units; a 1080-wide
        // stage at scale 2 gives min(1060, 600) = 600. The validation before and after makes its
        // size reflect the new wrap.
        checkNotNull(descriptionLabel.label).maxWidth = min(su.width - 10 * scale, 300f * scale)
        descriptionLabel.requestRedraw()
        descriptionLabel.validateNow()
        when (step) {
            1, 2 -> {
                x = ((su.width / 2).toFloat() - descriptionLabel.width / 2).toInt()
                // The label goes below the screen's header, one HUD gap further down.
                val bottomBar = screen.header
                val bottomMargin = screen.verticalGap
                y = bottomBar.height.toInt()
                // In landscape the label goes under the time bar instead, with a larger gap in
                // release builds than in debug builds.
                if (!portrait) {
                    val timeBar = screen.timeBarController.view
                    if (DeviceInfo.isDebugMode()) {
                        y = (timeBar.y + timeBar.height).toInt() + (25 * scale).toInt()
                    } else if (DeviceInfo.isReleaseMode()) {
                        y = (timeBar.y + timeBar.height).toInt() + (45 * scale).toInt()
                    }
                }
                y += bottomMargin.toInt() + (5 * scale).toInt()
                if (skipAnimation) {
                    y -= (5 * scale).toInt()
                }
            }
            3 -> {
                // In portrait the label sits under the finger; in landscape it sits to the
                // finger's right, at the finger's height.
                x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale).toInt()
                y = (fingerImage.y + fingerImage.height + 5 * scale).toInt()
                if (!portrait) {
                    x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale + fingerImage.width).toInt()
                    y = fingerImage.y.toInt()
                }
            }
        }
        // In step 4 the label keeps its last position while it fades out.
        if (step != 4) {
            y += (20 * scale).toInt()
            descriptionLabel.x = x.toFloat()
            descriptionLabel.y = y.toFloat()
        }
        closeButton.validateNow()
        // The close button straddles the label's top-right corner: three quarters of it sticks out
        // to the right and three quarters rises above the top.
        closeButton.x = descriptionLabel.x + descriptionLabel.width - closeButton.width / 4
        closeButton.y = descriptionLabel.y - closeButton.height * 3 / 4
        // The arrow goes 5 UI units under the label, centred on the stage; the tick then moves the
        // finger onto the repositioned arrow at once.
        val arrowy = y + (descriptionLabel.height + 5 * scale).toInt()
        when (step) {
            1, 2 -> {
                arrowMc.y = arrowy.toFloat()
                arrowMc.x = stageWidth / 2f
                handleTimerTick()
            }
        }
    }

    /**
     * Reached from timeListener when the clock returns to live in step 3. It restarts the timer
     * with a 3000 delay, so the next tick sees step 4 and tears everything down.
     */
    private fun completeTutorial() {
        val screen = window.glView.screen
        (screen.liveButtonController.button.skin as AlphaSkin).stopHighlight()
        val sceneView = fingerImage.requireParent()
        sceneView.removeChild(fingerImage)
        isCompleted = true
        step = 4
        screen.showMessage(LocalizedStrings.translate("Watch weather with pleasure"))
        descriptionLabel.animateAlpha(0F)
        descriptionLabel.animationDuration = 1000
        layoutViews()
        timer.stop()
        timer.delay = 3000L
        timer.start()
    }

    /**
     * Sets up step 3: the finger drops the tilt given in start() and the pulse scaling, and the
     * LIVE button is highlighted for the finger to point at.
     */
    private fun beginSwipeStep() {
        val screen = window.glView.screen
        val scale = window.glView.stage.ui.scale
        step = 3
        resetDeadline()
        fingerImage.rotation = 0f
        fingerImage.scaleX = this.scale * scale
        fingerImage.scaleY = this.scale * scale
        (screen.liveButtonController.button.skin as AlphaSkin).startHighlight()
        refreshDescription()
        layoutViews()
    }

    /**
     * Ends the swipe phase by removing both swipe listeners and the arrow. It is called on entry
     * to step 3, and by stopTutorial when the step left is 1 or 2.
     */
    private fun detachArrow() {
        val screen = window.glView.screen
        val core = screen.landscapeNest.core
        core.touchEvent.removeListener(swipeStartListener)
        core.swipeEvent.removeListener(swipeCheckListener)
        val sceneView = arrowMc.requireParent()
        sceneView.removeChild(arrowMc)
    }

    private fun unsubscribeSkin() {
        (window.glView.screen.liveButtonController.button.skin as AlphaSkin).stopHighlight()
    }

    private fun stopTutorial() {
        // step is saved and zeroed first, so the cleanup matches the step being left and later
        // ticks see an idle tutorial. Steps 1–2 still own the arrow and swipe listeners, and step
        // 3 owns the LIVE highlight.
        val saveStep = this.step
        step = 0
        if (!started) return
        timer.stop()
        timer.tickEvent.removeListener(timerListener)
        window.glView.screen.validationEvent.removeListener(layoutListener)
        if (saveStep == 1 || saveStep == 2) {
            detachArrow()
        }
        if (saveStep == 3) {
            unsubscribeSkin()
        }
        // parent?. tolerates views already removed; step 4 has already taken the finger off.
        fingerImage.parent?.removeChild(fingerImage)
        descriptionLabel.parent?.removeChild(descriptionLabel)
        closeButton.clickEvent.removeListener(closeListener)
        closeButton.parent?.removeChild(closeButton)
        window.sceneModel.momentModel.clock.changeEvent.removeListener(timeListener)
        LocalizedStrings.localeChangedEvent.unsubscribe(localeListener)
        eventDispatcher.fire(null)
    }

    private val timerListener: ObjectEventListener<Any?> =object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onTick(event as RsTimer)
        }
        private fun onTick(e: RsTimer) {
            handleTimerTick()
        }
    }

    private val layoutListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            layoutViews()
        }
    }

    private val closeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onClose(event as ButtonWidget)
        }
        private fun onClose(e: ButtonWidget) {
            isCompleted = true
            stopTutorial()
        }
    }

    /**
     * A second call is reported but still proceeds, and it returns early only while a run is
     * active. Without skipAnimation, the tick timer it creates fires every 16 ms.
     */
    fun start() {
        if (started) {
            CrashReporter.recordException(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
        }
        started = true
        if (step != 0) {
            severe("TutorialTimeSwipeController is running")
            return
        }
        val screen = window.glView.screen
        val stage = window.glView.stage
        val scale = stage.ui.scale
        this.scale = GuideLayout.scale
        val textures = window.stage ?: throw IllegalStateException("Required value was null.")
        fingerImage = TextureBitmap(textures.getTexture("finger"))
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 7f
        // Tilted by π/6 (30°) for the swipe hint; beginSwipeStep clears the tilt.
        fingerImage.rotation = (Math.PI / 6).toFloat()
        fingerImage.scaleX = this.scale * scale
        fingerImage.scaleY = this.scale * scale
        screen.addChild(fingerImage)
        arrowMc = TextureBitmap(textures.getTexture("swipe_arrow"))
        arrowMc.pivotX = arrowMc.width / 2f
        arrowMc.scaleX = this.scale * scale
        if (rs.core.locale.LocalizedStrings.rightToLeft) {
            // A negative scaleX mirrors the arrow for right-to-left locales.
            arrowMc.scaleX = -this.scale * scale
        }
        arrowMc.scaleY = this.scale * scale
        screen.addChild(arrowMc)
        descriptionLabel = ButtonWidget()
        descriptionLabel.setAlphaKey("alpha")
        descriptionLabel.setColorKey("color")
        descriptionLabel.isInteractive = false
        descriptionLabel.fontStyle = checkNotNull(stage.ui.controlStyle).mediumFontStyle
        descriptionLabel.setVisibilityBinding(screen.hudReadConflict)
        screen.addChild(descriptionLabel)
        closeButton = ButtonWidget()
        closeButton.name = "close-button"
        closeButton.init()
        closeButton.contentWidth = 50 * scale
        closeButton.contentHeight = 50 * scale
        screen.addChild(closeButton)
        closeButton.clickEvent.addListener(closeListener)
        screen.validationEvent.addListener(layoutListener)
        step = 1
        resetDeadline()
        swipeCount = 0
        refreshDescription()
        // The label fades in from transparent.
        descriptionLabel.alpha = 0f
        descriptionLabel.animateAlpha(1f)
        val core = window.glView.screen.landscapeNest.core
        core.touchEvent.addListener(swipeStartListener)
        core.swipeEvent.addListener(swipeCheckListener)
        window.sceneModel.momentModel.clock.changeEvent.addListener(timeListener)
        LocalizedStrings.localeChangedEvent.subscribe(localeListener)
        // The timer is created only after this first layoutViews. That works because
        // handleTimerTick touches the timer only in step 4 or after the deadline, and neither can
        // happen right after resetDeadline.
        layoutViews()
        swipeStartTime = now()
        timer = RsTimer(16)
        timer.tickEvent.addListener(timerListener)
        // Draws the first frame at once. With skipAnimation the timer never runs, so only layout
        // passes redraw the views and check the deadline.
        handleTimerTick()
        if (!skipAnimation) {
            timer.start()
        }
    }

    fun stop() {
        stopTutorial()
    }

    /**
     * The debug menu's reset: a running tutorial stops, and the tutorial counts as never done, so
     * the guides offer it again. Called on the GL thread.
     */
    fun reset() {
        stopTutorial()
        // Clearing started lets the next start() run without a crash report.
        started = false
        isCompleted = false
        GeneralOptions.tutorial_complete = false
    }

    companion object {
    }
}
