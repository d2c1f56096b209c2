/*
 * Coordinates an inspector panel on a landscape screen, animating it between mini and full views
 * and keeping the surrounding HUD elements in step. Once the panel reaches the stage, listeners
 * for options, stage size, moment changes and inspector pages are registered, and dispose removes
 * them again. A tap starts a ticker-driven animation: each tick advances a linear value, eases it
 * and passes it through setProgress to the panel and to slide transitions built by updateLayout.
 * When the animation ends, finishLayout settles the panel on the nearer state, and for tap-started
 * toggles the result is written back to UI options on the main thread.
 */
package yo.lib.mp.gl.view.screen

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.lib.mp.animator.EaseInOutSine
import rs.lib.mp.transition.TransitionPair
import yo.core.location.moment.MomentModel
import yo.lib.mp.gl.ui.TemperatureIndicator
import yo.lib.mp.gl.ui.inspector.BaseInspectorView
import yo.lib.mp.gl.ui.inspector.InspectorFolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

/**
 * [InspectorFolder] wired into the screen's stage with motion, visibility and mode handling.
 */
class HudInspectorController(
    private val screen: LandscapeScreen,
    val inspector: BaseInspectorView,
    val temperatureIndicator: TemperatureIndicator
) {
    /**
     * The inspector folder that hosts mini/full view panels and manages local layout state.
     */
    val inspectorPanel: InspectorFolder = InspectorFolder(inspector, temperatureIndicator)

    /**
     * Read once at construction, so the screen's moment window must already exist when this
     * controller is built.
     */
    private val momentModel: MomentModel = screen.view.momentWindow.momentModel

    /**
     * Set only by updateLayout, and only in release mode; otherwise they stay null and setProgress
     * skips them.
     */
    private var hudSlideTransition: TransitionPair? = null
    private var inspectorSlideTransition: TransitionPair? = null
    private var clockSlideTransition: TransitionPair? = null
    private var pageSlideTransition: TransitionPair? = null
    private var menuSlideTransition: TransitionPair? = null
    /**
     * Linear animation position in 0..1 that is advanced per tick before easing; progress holds
     * the eased value.
     */
    private var animationValue = 0f
    /**
     * Progress units per millisecond; the sign carries the direction, so 0.004 covers the full 0
     * to 1 range in 250 ms.
     */
    private var speed = 0.004f
    private val animator = EaseInOutSine()
    private var lastFrameTime: Long = 0
    private var addedToStage = false
    private val ticker = RsTimer(1L)
    private var listeningToTicker = false

    /**
     * The expanded flag given to the last updateLayout; a tap during a running layout animates
     * toward its opposite.
     */
    private var reversed = false

    /**
     * True from updateLayout until finishLayout, while the panel is in its transitional layout.
     */
    var isLaidOut: Boolean = false
        private set

    /**
     * Current inspector animation progress where 0 means fully hidden and 1 means expanded.
     */
    var progress: Float = 0f
        private set

    /**
     * True while the expand/collapse animation is running.
     */
    val isListening: Boolean get() = listeningToTicker

    /**
     * True when Inspector should render in compact mode.
     */
    private var compact: Boolean = false
    /**
     * Set only by tap toggles, so that only those write the final visibility back to options.
     */
    private var pendingVisibilityUpdate = false

    init {
        // Subscribed with once, and onAddedToStage also removes itself and throws if it runs a
        // second time.
        inspectorPanel.onAddedToStage.once(::onAddedToStage)
    }

    /**
     * Refreshes inspector clock-dependent state after moment model updates.
     */
    fun refreshClock() {
        updateInspectorState()
    }

    fun setCompact(compact: Boolean) {
        this.compact = compact
    }

    /**
     * Applies animation progress to panel visibility transitions.
     */
    fun setProgress(progress: Float) {
        this.progress = progress
        inspectorPanel.applyProgress(progress)
        // Remaps progress so that the slides move only in the middle of the animation, clamped to
        // 0..1: 0.2 gives 0, 0.45 gives 0.5, and 0.7 or more gives 1.
        val value = min(1.0, max(0.0,  (progress - 0.2) * 2)).toFloat()
        hudSlideTransition?.setProgress(value)
        inspectorSlideTransition?.setProgress(value)
        clockSlideTransition?.setProgress(value)
        pageSlideTransition?.setProgress(value)
        menuSlideTransition?.setProgress(value)
    }

    /**
     * Recomputes inspector layout if it is not currently laid out.
     */
    fun relayout(expanded: Boolean) {
        // While already laid out, this call only stops a running ticker and keeps the current
        // layout and progress.
        if (isLaidOut) {
            if (listeningToTicker) stopTicker()
            return
        }
        updateLayout(expanded)
    }

    /**
     * Starts inspector expand/collapse animation toward the requested state.
     */
    fun startAnimation(expanded: Boolean) {
        // The direction is updated even while running, so a second call reverses the animation in
        // flight instead of restarting it.
        speed = abs(speed) * (if (expanded) 1 else -1)
        if (listeningToTicker) return
        listeningToTicker = true
        if (!isLaidOut) {
            updateLayout(expanded)
            // A fresh layout starts from the opposite end; an existing one continues from the
            // current progress so there is no jump.
            animationValue = if (expanded) 0f else 1f
        } else {
            animationValue = progress
        }
        ticker.tickEvent.add(tickListener)
        // Resets the frame clock so that the first tick measures only the time since this start.
        lastFrameTime = App.currentTimeMillis()
        ticker.start()
    }

    /**
     * Removes listeners and disposes child inspector UI.
     */
    fun dispose() {
        if (listeningToTicker) stopTicker()
        momentModel.changes.remove(modelChangeListener)
        YoModel.options.changeEvent.remove(optionsListener)
        screen.requireStage().sizeChangedEvent.remove(stageListener)
        inspectorPanel.tapEvent.remove(hudToggleListener)
        // The state-change listener is removed only while the inspector is still on a stage.
        if (inspector.stage != null) {
            inspector.layoutManager.getOnStateChange().remove(this.panelListener)
        }
        inspector.layoutManager.onIndexChange.remove(this.inspectorPageListener)
        inspectorPanel.dispose()
    }

    /**
     * Finishes the current layout and settles the panel on the nearest state.
     */
    fun refreshLayout() {
        finishLayout()
    }

    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            // Options changes are applied through the screen's thread controller before the screen
            // is invalidated.
            screen.threadController.postTask {
                refreshVisibility(false)
                screen.invalidate()
            }
        }
    }

    private val modelChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            updateInspectorState()
        }
    }

    private val stageListener = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            refreshVisibility(false)
        }
    }

    private val panelListener = object : ObjectEventListener<Any?> {
            override fun onEvent(data: Any?) {
                inspectorPanel.clearPressed()
            }
    }

    private val hudToggleListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            // While a layout is held but no animation is running, taps are ignored.
            if (isLaidOut && !isListening) return
            // When options hide the HUD, a tap toggles the HUD itself instead of animating the
            // inspector.
            if (!UiOptions.hud.isVisible) {
                screen.hud.setHudVisible(!screen.hud.isHudVisible())
            } else {
                val activeExpanded: Boolean = !inspectorPanel.isFullViewActive()
                // During a layout the target is the opposite of the one it was built for;
                // otherwise it is the opposite of the current full-view state.
                val toExpand = if (isLaidOut) !reversed else activeExpanded
                pendingVisibilityUpdate = true
                startAnimation(toExpand)
            }
        }
    }

    private val inspectorPageListener = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            App.getMainThreadController().postTask { UiOptions.Hud.inspector.isPageChanged = true }
        }
    }

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            val now: Long = App.currentTimeMillis()
            val elapsedMillis: Long = now - lastFrameTime
            lastFrameTime = now
            // For example, 16 ms at speed 0.004 adds 0.064; the value is clamped at the end it is
            // moving toward, and that tick completes the toggle.
            animationValue += speed * elapsedMillis
            var isCompleted = false
            if (speed > 0) {
                if (animationValue > 1f) {
                    animationValue = 1f
                    isCompleted = true
                }
            } else {
                if (animationValue < 0f) {
                    animationValue = 0f
                    isCompleted = true
                }
            }
            val value = animator.getInterpolation(animationValue)
            setProgress(value)
            if (isCompleted) {
                completeToggle()
            }
        }
    }

    private fun updateLayout(expanded: Boolean) {
        isLaidOut = true
        // Stores the target so later taps can reverse it; every slide is cleared first so that
        // none from an earlier layout survives.
        reversed = expanded
        hudSlideTransition = null
        inspectorSlideTransition = null
        clockSlideTransition = null
        pageSlideTransition = null
        menuSlideTransition = null
        inspectorPanel.switchLayout(expanded)
        val scale = inspectorPanel.requireStage().ui.getScale()
        val windowPadding = screen.leftPadding

        if (DeviceInfo.isReleaseMode()) {
            /* MAIN HUD */
            val title = screen.forecastPanelController.forecastPanel

            val hudTransition = TransitionPair(title.xWrapper, title.yWrapper)
            hudTransition.setStart(title.x, title.y)
            // The end x moves the forecast panel left by its own width plus 30 scaled units.
            hudTransition.setEnd(-title.width - 30 * scale, title.y)
            hudSlideTransition = hudTransition

            val clickPanel = screen.leftContainer

            /* INSPECTOR EXPANDED */
            val inspectorTransition = TransitionPair(clickPanel.xWrapper, clickPanel.yWrapper)
            val startY = title.y + title.height + windowPadding
            // In right-to-left locales the start comes from the panel's y plus the temperature
            // indicator height and a padding; otherwise it equals startY. windowPadding is then
            // added once more.
            val startX = if (LocalizedStrings.rightToLeft) {
                this.inspectorPanel.y + temperatureIndicator.height + windowPadding + 15 * scale
            } else {
                startY
            }
            inspectorTransition.setStart(clickPanel.x, startX + windowPadding + 0f)
            inspectorTransition.setEnd(
                clickPanel.x,
                inspectorPanel.y + inspectorPanel.fullView.height + windowPadding + 0f
            )
            inspectorSlideTransition = inspectorTransition

            /* CLOCK EXPANDED */
            val clockBox = this.screen.actionsContainer
            val clockTransition = TransitionPair(clockBox.xWrapper, clockBox.yWrapper)
            clockTransition.setStart(
                clockBox.x,
                inspectorPanel.y + inspectorPanel.miniView.height + windowPadding + 0f
            )
            clockTransition.setEnd(
                clockBox.x,
                inspectorPanel.y + inspectorPanel.fullView.height + windowPadding + 0f
            )
            clockSlideTransition = clockTransition

            /* PAGE EXPANDED */
            var pageStartY = 0f
            // In compact mode the time bar starts directly below the mini view; otherwise it also
            // clears the clock box height.
            if (!compact) {
                pageStartY += clockBox.height + windowPadding + 0f
            }
            var pageEndY = 0f
            pageEndY += clockBox.height + windowPadding

            val pageBox = this.screen.timeBarController.getOrCreateTimeBar()
            val pageTransition = TransitionPair(pageBox.xWrapper, pageBox.yWrapper)
            pageTransition.setStart(
                pageBox.x,
                inspectorPanel.y + inspectorPanel.miniView.height + windowPadding + pageStartY
            )
            pageTransition.setEnd(
                pageBox.x,
                inspectorPanel.y + inspectorPanel.fullView.height + windowPadding + pageEndY
            )
            menuSlideTransition = pageTransition
        }
    }

    private fun stopTicker() {
        // Guarded so that both dispose and relayout can call it whether or not a ticker is
        // running.
        if (!listeningToTicker) return
        ticker.stop()
        ticker.tickEvent.remove(tickListener)
        listeningToTicker = false
    }

    private fun refreshVisibility(animate: Boolean) {
        val hudVisible = UiOptions.hud.isVisible
        val inspectorVisible = UiOptions.Hud.inspector.isVisible
        val isLandscape = !screen.requireStage().isPortrait()

        var panelVisible = false
        // The panel counts as visible only when both the HUD and inspector options are on; in
        // release mode a portrait stage also hides it.
        panelVisible = when {
            (hudVisible && inspectorVisible) -> true
            else -> panelVisible
        }
        if (DeviceInfo.isReleaseMode()) {
            when {
                (panelVisible && isLandscape) -> panelVisible = true
                else -> {
                    panelVisible = false
                }
            }
        }
        val needsUpdate = (inspectorPanel.isFullViewActive() != panelVisible)
        // Nothing changes, not even invalidation, when the full-view state already matches.
        if (!needsUpdate) return
        // Outside release mode and without animation, the full-view state is left as it is and
        // only the screen is invalidated.
        if (animate || DeviceInfo.isReleaseMode()) {
            inspectorPanel.setFullViewActive(panelVisible)
            if (animate) {
                val newProgress = if (panelVisible) 1.0 else 0.0
                this.setProgress(newProgress.toFloat())
            }
        }
        screen.invalidate()
    }

    private fun updateInspectorState() {
        // Does nothing until the inspector has a skin item.
        val skinItem = inspector.skinItem ?: return
        // The sun's set time of the day, local; 0 when the sun does not set that day.
        val sunRange = momentModel.moment.getSunRiseSet().takeIf { it.setTime() != 0L }
        var sunset = false
        if (sunRange != null) {
            val localTime = sunRange.setTime()
            val endTime = localTime
            // Past sunset when the local clock time compares at or after the set time; days
            // without a sunset never count.
            sunset = TimeUtil.compare(momentModel.clock.getLocalTimeMs(), endTime, true) >= 0
        }
        // The date and alternative font are shown in layout mode 2 or after sunset; the skin runs
        // only in layout mode 0.
        val showDate = screen.getLayoutMode() == 2 || sunset
        skinItem.setShowDate(showDate)
        skinItem.setUseAltFont(showDate)
        skinItem.setRunning(screen.getLayoutMode() == 0)
    }

    private fun finishLayout() {
        isLaidOut = false
        // Settles on the nearer state: a progress of 0.6 gives the full view, and 0.5 or less
        // gives the mini view.
        val expanded = progress > 0.5f
        inspectorPanel.setFullViewActive(expanded)
        inspectorPanel.resetLayout()
    }

    private fun completeToggle() {
        // Order matters: the ticker stops before finishLayout clears isLaidOut, and the callback
        // then reads the final progress.
        stopTicker()
        finishLayout()
        runVisibilityCallback()
    }

    private fun runVisibilityCallback() {
        if (!pendingVisibilityUpdate) {
            return
        }
        pendingVisibilityUpdate = false
        val expanded = progress > 0.5f
        // The flag is cleared before posting, so one toggle writes the option only once.
        App.getMainThreadController().postTask { UiOptions.Hud.inspector.isVisible = expanded }
    }

    private fun onAddedToStage() {
        if (addedToStage) throw IllegalStateException("Added twice")
        inspectorPanel.onAddedToStage.remove(::onAddedToStage)
        addedToStage = true
        // Clip bounds and the initial visibility are applied before listeners are attached;
        // passing true also snaps progress to the visibility result.
        inspectorPanel.setClipBounds(screen.hudReadConflict)
        refreshVisibility(true)
        inspectorPanel.tapEvent.add(hudToggleListener)
        YoModel.options.changeEvent.add(optionsListener)
        screen.requireStage().sizeChangedEvent.add(stageListener)
        momentModel.changes.add(modelChangeListener)
        inspector.layoutManager.onIndexChange.add(inspectorPageListener)
        inspector.layoutManager.getOnStateChange().add(panelListener)
        updateInspectorState()
        // Reports whether the full view is active when the panel is added, and whether an
        // inspector page change has been recorded in options.
        val event = HashMap<String, String>()
        event["open"] = inspectorPanel.isFullViewActive().toString()
        Analytics.sendEvent("inspector_open", event)
        val swipeEvent = HashMap<String, String>()
        swipeEvent["swiped"] = UiOptions.Hud.inspector.isPageChanged.toString()
        Analytics.sendEvent("inspector_swiped", swipeEvent)
    }
}
