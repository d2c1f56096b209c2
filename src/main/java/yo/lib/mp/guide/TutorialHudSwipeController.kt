/*
 * Runs an on-screen tutorial that teaches hiding and revealing the weather HUD, using an animated
 * finger, a description label and a delayed close button. start() adds these overlays to the
 * screen and subscribes to HUD state, inspector state, screen-size and renderer tick events. Each
 * tick drives the finger animation, the inspector blink and the close-button countdown. HUD state
 * changes move the controller between step 1 (HUD shown, the finger drags upward) and step 2 (HUD
 * hidden, the finger points at the temperature). Once the HUD has been toggled away from the
 * starting step and back, or the close button is clicked, stop() unsubscribes, removes the
 * overlays and fires onFinished.
 */
package yo.lib.mp.guide

import kotlin.math.abs
import kotlin.math.min
import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.locale.LocaleManager
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.system.SystemInfo
import rs.core.time.TimeController
import rs.lib.mp.animator.EaseInOutSine
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.TextureBitmap
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.ui.TemperatureIndicator
import yo.lib.mp.gl.ui.inspector.BaseInspectorView
import yo.lib.mp.gl.ui.inspector.InspectorFolder
import yo.lib.mp.gl.ui.timeBar.TimeBar
import yo.lib.mp.gl.view.screen.Hud
import yo.lib.mp.window.YoWindow

class TutorialHudSwipeController(private val window: YoWindow) {
    
    /**
     * Tutorial step: 0 until start(), 1 while the HUD is shown and the user is asked to drag it
     * up, 2 while it is hidden and the user is asked to tap the temperature.
     */
    private var state = 0
    /**
     * Step chosen in start(); comparing it with state tells whether a HUD change completes the
     * round trip back to the starting step.
     */
    private var prevState = 0
    /**
     * Read in start() and on HUD state changes; value 1 makes the tutorial begin in step 2 and
     * finish on the first expand.
     */
    private var mode = 0
    /**
     * Set by stop() and cleared by start(); while it is true, layout() and cancel() do nothing.
     */
    private var stopped = false
    private lateinit var fingerImage: TextureBitmap
    private lateinit var descriptionLabel: ButtonWidget
    private lateinit var closeButton: ButtonWidget
    /**
     * Base finger scale taken from GuideLayout, multiplied by the UI scale and by the press
     * multiplier in animateFinger.
     */
    private var fingerScale = 0f
    private lateinit var hud: Hud
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var inspector: BaseInspectorView
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timeBar: TimeBar
    private lateinit var ticker: TimeController
    /**
     * Origin of the 2000 ms finger cycle; it is reset when the finger appears or its x moves, so
     * the cycle restarts at the resting phase.
     */
    private var lastChangeTime: Long = 0
    private var fingerX = 0f
    private var fingerY = 0f
    /**
     * End y of the upward drag, set to minus twice the finger's height in the finger parent's
     * coordinates.
     */
    private var fingerTargetY = 0f
    /**
     * True between start() and stop(); guards the teardown in stop() so it runs once.
     */
    private var started = false
    private val animator = EaseInOutSine()
    private val onFinished = FunctionSignal<Any?>()

    /**
     * Milliseconds left before the close button appears; -1 means no countdown is running.
     */
    private var hideCountdown: Long = -1
    
    private val frameListener: rs.core.event.ObjectEventListener<Any?> = object: rs.core.event.ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            layout()
        }
    }

    /**
     * Fires on inspector panel state changes; hides the folder skin and re-checks the finger,
     * which stays hidden while the panel is in full view.
     */
    private val hudExpandListener: rs.core.event.ObjectEventListener<Any?> = object: rs.core.event.ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            inspectorFolder.skin.isVisible = false
            updateFingerVisibility()
        }
    }

    /**
     * Started in step 1: hiding the HUD moves to step 2, and showing it again finishes. Started in
     * step 2: showing the HUD moves to step 1 (or finishes at once when mode is 1), and hiding it
     * again finishes.
     */
    private val hudCollapseListener: rs.core.event.ObjectEventListener<Any?> = object: rs.core.event.ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateFingerVisibility()
            if (state == 1) {
                if (!hud.isHudVisible()) {
                    // Started in step 2, the user has expanded and then collapsed the HUD, so the
                    // round trip is complete.
                    if (prevState == 2) {
                        logSwipeDone();
                        return;
                    }
                    state = 2;
                    // The plain scale drops any press multiplier left over from animateFinger.
                    var scale: Float = window.glView.stage.ui.scale;
                    // let's show a finger tapping the temperature
                    fingerImage.scaleX = fingerScale * scale
                    fingerImage.scaleY = fingerScale * scale
                    updateDescription();
                }
            } else if (state == 2) {
                if (hud.isHudVisible()) {
                    App.getThreadController().post {
                        // Save the fact that the user has done the action
                        GeneralOptions.tutorial_swipe_down_complete = true
                    }
                    // Either the round trip 1→2→1 is done, or mode 1 asks for only one expand.
                    if (prevState == 1 || mode == 1) {
                        logSwipeDone();
                        return;
                    }
                    state = 1;
                    inspectorFolder.alpha = 1f
                    var btn = closeButton
                    // The close button appears 2000 ms later through the tick countdown, unless it
                    // is already shown.
                    if (!btn.isVisible) {
                        hideCountdown = 2000;
                    }
                    updateFingerVisibility();
                    animateFinger();
                    updateDescription();
                }
            }
            // Runs on every HUD change, because the label position depends on the HUD slide offset
            // and the finger placement depends on the step.
            layout();
        }
    }

    private val closeButtonListener: rs.core.event.ObjectEventListener<Any?> = object: rs.core.event.ObjectEventListener<Any?> {
        // In step 1 the finger animation may have left the HUD slide partly dragged, so its
        // progress is reset before the cancelled flag is posted and stop() fires onFinished.
        fun handleClick(value: ButtonWidget) {
            if (state == 1) {
                hud.slide.setProgress(0f);
            }
            App.getThreadController().post {
                GeneralOptions.tutorial_swipe_down_cancelled = true
            }
            stop();
        }
        override fun onEvent(e: Any?) {
            handleClick(e as ButtonWidget)
        }
    }

    /**
     * In step 2 after starting in step 1, any inspector state change removes the description
     * label; stop() removes it later only if it still has a parent.
     */
    private val inspectorCloseListener: rs.core.event.ObjectEventListener<Any?> = object: rs.core.event.ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            if (state == 2 && prevState == 1) {
                val pp = descriptionLabel.parent
                if (pp != null) {
                    pp.removeChild(descriptionLabel);
                }
            }
        }
    }

    private val tickerListener: rs.core.event.ObjectEventListener<Any?> = object: rs.core.event.ObjectEventListener<Any?> {
        // Runs every renderer frame: counts the close-button delay down by the frame delta, then
        // animates the finger in step 1 or blinks the inspector folder in step 2.
        fun tick(t: Long) {
            val dt = ticker.deltaMs
            if (hideCountdown != (-1).toLong()) {
                hideCountdown -= dt;
                // When the delay runs out the countdown is switched off; the button shows only if
                // still in step 1, so a countdown that ends in step 2 is dropped.
                if (hideCountdown < 0) {
                    hideCountdown = -1;
                    if (state == 1) {
                        closeButton.isVisible = true
                    }
                }
            }
            if (state == 1) {
                animateFinger();
            } else if (state == 2) {
                val time = App.getTimeMs();
                // blink the inspector folder
                var phase = abs(((time % 1000).toFloat() / 1000) - 0.5f) * 0.8f;
                inspectorFolder.alpha = 0.2f + phase * 2
            }
        }
        
        override fun onEvent(t: Any?) {
            tick((t as Number).toLong())
        }
    }

    companion object
    
    /**
     * One 2000 ms cycle measured from lastChangeTime: the first 20% rests at fingerY at 1.3x, the
     * next 20% presses down to 1.0x, and the last 60% eases the finger from fingerY to
     * fingerTargetY. Does nothing while the finger is hidden.
     */
    private fun animateFinger() {
         var scale: Float = window.glView.stage.ui.scale;
         // determine scale depending on time passed since last state change
         var t = App.getTimeMs() - lastChangeTime;
         var scaleMult = 1.3f;
         var x = fingerX;
         var y: Float
         if (fingerImage.isVisible) {
             var t2 = abs((t % 2000f) / 2000f);
             if (t2 < 0.2) {
                 y = fingerY;
             } else if (t2 < 0.4) {
                 // scale down
                 y = fingerY
                 // E.g. t2 = 0.3 gives 1.3 - 0.1*0.3/0.2 = 1.15.
                 scaleMult = 1.3f - (t2 - 0.2f) * 0.3f / 0.2f;
             } else {
                 var i = animator.getInterpolation((t2 - 0.4f) / 0.6f);
                 y = fingerY + i * (fingerTargetY - fingerY);
                 scaleMult = 1.0f;
             }
             fingerImage.x = x
             fingerImage.y = y
             fingerImage.scaleX = fingerScale * scaleMult * scale
             fingerImage.scaleY = fingerScale * scaleMult * scale
             
             // Outside the drag phase the base stays 1, which makes the slide progress below
             // exactly 0.
             var swipeProgressBase = 1.0f;
             if (t2 > 0.4 && t2 < 1.0f) {
                 swipeProgressBase = (t2 - 0.4f) / 0.6f;
             }
             // Progress is 0 at both ends of the drag and dips to -37.5*scale at its midpoint
             // (base 0.5 gives (0 - 0.5) * 75), nudging the HUD up and back in step with the
             // finger.
             hud.slide.setProgress((abs(swipeProgressBase - 0.5f) - 0.5f) * 75 * scale);
         }
    }
    
    /**
     * Step 1 asks the user to drag the HUD upward; any other state, step 2 included, asks them to
     * tap the temperature.
     */
    private fun updateDescription() {
        val text: String
        if (state == 1) {
            text = LocaleManager.getTranslation("To hide weather information, drag it upwards")
        } else {
            text = LocaleManager.getTranslation("Tap the temperature to reveal weather information")
        }
        descriptionLabel.setLabelText(text)
    }
    
    /**
     * The finger shows only while the inspector folder is not in full view; any change in
     * visibility restarts the animation cycle.
     */
    private fun updateFingerVisibility() {
        var isVisible = !inspectorFolder.isFullViewActive()
        if (fingerImage.isVisible != isVisible) {
            lastChangeTime = App.getTimeMs()
            fingerImage.isVisible = isVisible
            if (state == 2 && !isVisible) {
                // Inspector is shown, restore full opacity
                inspectorFolder.alpha = 1f
            }
        }
    }
    
    /**
     * Reports completion to analytics, then tears down the same way a cancel does, firing
     * onFinished.
     */
    private fun logSwipeDone() {
        Analytics.sendEvent("tut_hud_swipe_done", null);
        stop();
    }
    
    /**
     * Always marks the tutorial stopped and fires onFinished; listener and overlay removal run
     * only when start() has run and no earlier stop() has undone it.
     */
    private fun stop() {
        stopped = true;
        if (started) {
            started = false;
            ticker.onTick.removeListener(tickerListener);
            inspectorFolder.onStateChange.removeListener(hudExpandListener);
            hud.state.changeEvent.removeListener(hudCollapseListener);
            // Clears any blink alpha the tick set in step 2.
            inspectorFolder.alpha = 1f
            inspectorFolder.onStateChange.removeListener(inspectorCloseListener);
            window.glView.screen.sizeChanged.removeListener(frameListener);
            
            var pp = fingerImage.parent
            if (pp != null) {
                pp.removeChild(fingerImage);
            }
            
            pp = descriptionLabel.parent
            if (pp != null) {
                pp.removeChild(descriptionLabel);
            }
            
            closeButton.clickEvent.removeListener(closeButtonListener);
            pp = closeButton.parent
            if (pp != null) {
                pp.removeChild(closeButton);
            }
        }
        onFinished.fire(null)
    }

    
    /**
     * Positions the finger, the description label and the close button. Points are computed in
     * global coordinates and then converted into the finger parent's space, so placement holds
     * whichever container owns each widget.
     */
    private fun layout() {
        if (stopped) {
            return;
        }
        val glView = window.glView;
        val screen = glView.screen;
        val stage = glView.stage;
        val scale = stage.ui.scale;
        val isPortrait: Boolean = stage.width < stage.height;
        var point: Point2
        
        if (state == 1) {
            point = Point2();
            // In step 1 the finger starts at the centre of the widget to drag: the full inspector,
            // else the visible time bar, else the temperature indicator.
            if (inspectorFolder.isFullViewActive()) {
                point.data[0] = inspector.x + inspector.width / 2;
                point.data[1] = inspector.y + inspector.height / 2;
                inspector.requireParent().localToGlobal(point, point);
            } else if (timeBar.isVisible) {
                point.data[0] = timeBar.x + timeBar.width / 2;
                point.data[1] = timeBar.y + timeBar.height / 2;
                timeBar.requireParent().localToGlobal(point, point);
            } else {
                point.data[0] = indicator.x + indicator.width / 2;
                point.data[1] = indicator.y + indicator.height / 2;
                indicator.requireParent().localToGlobal(point, point);
            }
            fingerImage.requireParent().globalToLocal(point, point);
            // Only a horizontal move restarts the cycle; a change in y alone keeps the animation
            // phase.
            if (fingerX != point.data[0]) {
                fingerX = point.data[0];
                lastChangeTime = App.getTimeMs();
            }
            fingerY = point.data[1];
            fingerTargetY = -DisplayUtils.getBounds(fingerImage).height * 2;
            animateFinger();
        } else if (state == 2) {
            // Validated first so the indicator's size is current; the finger then sits 2*scale
            // below the indicator's bottom centre.
            indicator.validate();
            point = Point2(indicator.x + indicator.width / 2, indicator.y + indicator.height + 2 * scale);
            indicator.requireParent().localToGlobal(point, point);
            fingerImage.requireParent().globalToLocal(point, point);
            fingerImage.x = point.data[0]
            fingerImage.y = point.data[1]
        }
        
        // Validated once so the label exists, then again after the width cap so the width reflects
        // the new wrapping. E.g. scale 2 on a 500-wide stage gives min(480, 600) = 480.
        descriptionLabel.validate();
        val tf = checkNotNull(descriptionLabel.label)
        tf.maxWidth = min(stage.width - 10.0f * scale, 300.0f * scale)
        descriptionLabel.invalidateLayout();
        descriptionLabel.validate();
        var x: Int = (stage.width / 2 - descriptionLabel.width / 2).toInt();
        val hudRect = screen.hud
        // The label goes below the HUD's current slide offset plus its height; in 3d landscape it
        // goes 25*scale below the time bar instead.
        var top: Int = (hud.slide.getOffset() + hudRect.getHeight()).toInt();
        if (SystemInfo.use3d && !isPortrait) {
            val tbRect = screen.timeBarController.view
            top = (tbRect.y + tbRect.height + 25 * scale).toInt()
        }
        // Extra gap of 25*scale in step 1 and 50*scale in step 2.
        var dy: Float = if (state == 1) 25f else 50f;
        top += (dy * scale).toInt();
        descriptionLabel.x = x.toFloat()
        descriptionLabel.y = top.toFloat()
        closeButton.validate();
        // Centres the close button on the label's top-right corner.
        closeButton.x = x.toFloat() + descriptionLabel.width - closeButton.width / 2
        closeButton.y = top.toFloat() - closeButton.height / 2
    }
    
    /**
     * Must run before anything else, because every listener reads the lateinit fields set here. A
     * second call is reported to the crash reporter but still proceeds and adds the listeners and
     * overlays again.
     */
    fun start() {
        if (started) {
            CrashReporter.recordException(IllegalStateException("TutorialHudSwipeController.start() for the second time"));
        }
        started = true;
        Analytics.sendEvent("tut_hud_swipe_start", null);
        
        val glView = window.glView;
        val screen = glView.screen;
        val ui = glView.stage.ui;
        val scale = ui.getScale();
        
        stopped = false;
        
        hud = screen.hud
        screen.inspectorFolderController.inspectorPanel.onStateChange.addListener(hudExpandListener);
        hud.state.changeEvent.addListener(hudCollapseListener);
        
        val infoScreen = screen.inspectorFolderController
        indicator = infoScreen.temperatureIndicator
        inspector = infoScreen.inspector
        inspectorFolder = infoScreen.inspectorPanel
        inspectorFolder.onStateChange.addListener(inspectorCloseListener);
        
        timeBar = screen.timeBarController.view
        
        fingerScale = GuideLayout.scale;
        fingerImage = TextureBitmap(checkNotNull(window.stage).getTexture("finger"))
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = fingerScale * scale
        fingerImage.scaleY = fingerScale * scale
        screen.addChild(fingerImage);

        descriptionLabel = ButtonWidget();
        descriptionLabel.setAlphaKey("alpha")
        descriptionLabel.setColorKey("color")
        descriptionLabel.isInteractive = false
        descriptionLabel.fontStyle = checkNotNull(ui.controlStyle).mediumFontStyle
        descriptionLabel.setVisibilityBinding(screen.hudReadConflict)
        screen.addChild(descriptionLabel);

        closeButton = ButtonWidget();
        closeButton.name = "close-button"
        closeButton.init();
        closeButton.contentHeight = 50 * scale;
        closeButton.contentWidth = 50 * scale;
        screen.addChild(closeButton);
        closeButton.isVisible = false
        closeButton.clickEvent.addListener(closeButtonListener);
        
        // Mode 0 with the HUD already shown starts in step 1, so the close button appears after
        // 2000 ms; otherwise it stays hidden until a later move to step 1 starts the countdown.
        if (mode == 0) {
            // show the close button with a delay if the hud is already expanded
            if (hud.isHudVisible()) {
                hideCountdown = 2000;
            }
        }
        
        screen.sizeChanged.addListener(frameListener);
        
        state = 1;
        // A hidden HUD or mode 1 starts at step 2; mode 1 with the HUD shown is reported but still
        // starts at step 2.
        if (!hud.isHudVisible() || mode == 1) {
            if (hud.isHudVisible()) {
                CrashReporter.recordException(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
            }
            state = 2;
        }
        prevState = state;
        updateDescription();
        lastChangeTime = App.getTimeMs();
        // The ticker listener is added near the end, once all widgets exist, because each tick
        // reads them.
        ticker = glView.renderer.ticker;
        ticker.onTick.addListener(tickerListener);
        updateFingerVisibility();
        
        layout();
    }
    
    /**
     * Stops only if not already stopped, so repeated cancels do not fire onFinished again.
     */
    fun cancel() {
        if (!stopped) {
            stop();
        }
    }
    
    /**
     * Fires with null each time stop() runs.
     */
    fun getOnFinished(): FunctionSignal<Any?> {
        return onFinished;
    }

    /**
     * Read in start() and on each HUD change, so setting it before start() picks the starting
     * step.
     */
    fun setMode(value: Int) {
        if (mode == value) return;
        mode = value;
    }

}
