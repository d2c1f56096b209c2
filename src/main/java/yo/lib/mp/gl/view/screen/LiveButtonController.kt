/*
 * Owns a LIVE button in its own horizontal container and slides that container along x between a
 * shown and a hidden position, depending on whether the displayed moment is live. updateVisibility
 * decides this from the clock, a pending live transition, display mode and a config flag, and runs
 * on every clock change. The host sets both positions through setShownX and setHiddenX.
 * markInitialized makes the next state flip jump into place instead of animating. A click
 * collapses the time bar and goes live, and dispose undoes the listeners and locale subscription.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.time.Moment
import rs.lib.mp.animator.Animator
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.animator.AnimatorFactory
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout

class LiveButtonController(private val screen: LandscapeScreen) {
    // True while the button is shown, that is while the displayed moment is not live
    var isLive: Boolean = false
        private set
    private var hiddenX = 0
    private var shownX = 0
    private var animator: PropertyAnimator? = null
    /**
     * Set by markInitialized and cleared only once a visibility flip actually happens.
     */
    private var pending = false
    val button: ButtonWidget = ButtonWidget()
    val container: LayoutBox
    /**
     * NaN, so the first animateX always proceeds.
     */
    private var currentX = Float.NaN
    private var disposed = false
    private val clickListener: ObjectEventListener<ButtonWidget> = object : ObjectEventListener<ButtonWidget> {
        override fun onEvent(value: ButtonWidget) {
            // On TV, a focused button hands focus to the forecast panel.
            screen.timeBarController.getOrCreateTimeBar().collapse()
            screen.view.momentWindow.momentController.goLive()
            if (DeviceInfo.isTv() && button.isFocused) {
                screen.forecastPanelController.forecastPanel.isFocused = true
            }
        }
    }
    private val timeListener: ObjectEventListener<Moment> = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateVisibility()
        }
    }
    /**
     * Locale changes post a label refresh through the screen's thread controller.
     */
    private val liveCallback: () -> Unit = {
        postRefreshLabel(this@LiveButtonController)
    }
    /**
     * On TV, the button is visible for the whole slide and set to isLive when it ends, so it hides
     * only after sliding out.
     */
    private val animationListener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            if (DeviceInfo.isTv()) {
                button.isVisible = true
            }
            container.invalidateLayout()
        }
        override fun onAnimationEnd(animation: Animator) {
            if (DeviceInfo.isTv()) {
                button.isVisible = isLive
            }
            container.invalidateLayout()
        }
        override fun onAnimationCancel(animation: Animator) {
        }
        override fun onAnimationRepeat(animation: Animator) {
        }
    }
    init {
        val window = screen.view.momentWindow
        // The scale is truncated, so the gap is 4 per whole unit; 2.5 gives 8.
        val pixelSize: Int = screen.requireStage().ui.scale.toInt()
        val layout: HorizontalLayout = HorizontalLayout()
        layout.setVerticalAlign(2)
        layout.setGap((pixelSize * 4).toFloat())
        container = LayoutBox(layout)
        if (DeviceInfo.isTv()) {
            button.isVisible = false
        }
        button.name = "yo-live-button"
        button.handlesMotion = false
        button.init()
        button.setVisibilityBinding(screen.hudReadConflict)
        button.clickEvent.addListener(clickListener)
        button.ensureLabel().text = LocalizedStrings.translate("LIVE")
        container.addChild(button)
        window.momentModel.clock.changeEvent.addListener(timeListener)
        // The locale subscription is posted to the main thread; dispose posts the matching
        // unsubscribe.
        App.getMainThreadController().post({ addLiveCallback(this) })
    }
    fun dispose() {
        disposed = true
        App.getMainThreadController().post({ removeLiveCallback(this) })
        button.clickEvent.removeListener(clickListener)
        screen.view.momentWindow.momentModel.clock.changeEvent.removeListener(timeListener)
        animator?.cancel()
    }
    /**
     * The first call only creates the 500 ms animator and places the container directly. Later
     * calls retarget it, cancelling any running animation.
     */
    private fun animateX(x: Float) {
        if (currentX == x) {
            return
        }
        currentX = x
        if (animator == null) {
            val animator: PropertyAnimator = AnimatorFactory.createXAnimator(container)
            animator.duration = 500L
            container.x = x
            animator.addListener(animationListener)
            this.animator = animator
        } else {
            animator?.setFloatValues(x)
            if (animator?.isRunning == true) {
                animator?.cancel()
            }
            animator?.start()
        }
    }
    /**
     * A new hidden x animates only while hidden; otherwise it is stored for the next hide.
     */
    fun setHiddenX(value: Int) {
        if (hiddenX == value) {
            return
        }
        hiddenX = value
        if (!isLive) {
            animateX(value.toFloat())
        }
    }
    fun setShownX(value: Int) {
        if (shownX == value) {
            return
        }
        shownX = value
        if (isLive) {
            animateX(value.toFloat())
        }
    }
    private fun refreshLabel() {
        button.ensureLabel().text = LocalizedStrings.translate("LIVE")
        button.invalidateLayout()
    }
    fun markInitialized() {
        pending = true
        updateVisibility()
    }
    fun updateVisibility() {
        val window = screen.view.momentWindow
        val shouldShow = (!window.momentModel.clock.isLive()
            && !window.momentController.isLiveTransitionPending()
            && screen.view.displayMode != 2
            && !CoreConfig.isLiveButtonDisabled)
        // Work happens only when the state flips.
        if (isLive != shouldShow) {
            isLive = shouldShow
            screen.invalidate()
            // After markInitialized, the flip jumps: visibility and x are set at once and any
            // animation is cancelled.
            if (pending) {
                button.isVisible = shouldShow
                val x = (if (shouldShow) shownX else hiddenX).toFloat()
                animator?.cancel()
                currentX = x
                container.x = x
                pending = false
            } else if (!shouldShow) {
                // Hiding drops the focus request; showing requests it and animates only while the
                // button has a parent.
                button.setFocusRequested(false)
                animateX(hiddenX.toFloat())
            } else {
                button.setFocusRequested(true)
                if (button.parent != null) {
                    animateX(shownX.toFloat())
                }
            }
        }
    }
    companion object {
        private fun addLiveCallback(self: LiveButtonController) {
            LocalizedStrings.localeChangedEvent.subscribe(self.liveCallback)
        }
        private fun removeLiveCallback(self: LiveButtonController) {
            LocalizedStrings.localeChangedEvent.unsubscribe(self.liveCallback)
        }
        private fun postRefreshLabel(self: LiveButtonController) {
            // The label refresh runs through the screen's thread controller.
            self.screen.threadController.post { refreshLabelOnThread(self) }
        }
        private fun refreshLabelOnThread(self: LiveButtonController) {
            self.refreshLabel()
        }
    }
}
