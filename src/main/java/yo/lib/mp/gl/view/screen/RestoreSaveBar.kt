/*
 * Horizontal bar with restore-view and save buttons that slides between hiddenX and shownX. It is
 * shown while the landscape controller reports a pan or zoom, or while either button is in state
 * 2, but only in regular mode and without a FootballActionsPanel game. Pan-state, button-state and
 * locale events drive the recheck. While shown, the bar listens to the nest's switch and change
 * events to refresh the controller. Restore animates the landscape back to a mode-dependent
 * transform and save stores the current one. detachListeners must be called to drop every
 * subscription the bar made.
 */
package yo.lib.mp.gl.view.screen

import rs.core.event.Event
import rs.core.locale.LocalizedStrings
import rs.core.logDebug
import rs.core.thread.ThreadHost
import rs.lib.mp.animator.Animator
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.animator.AnimatorFactory
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.game.football.FootballActionsPanel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeViewController
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.model.landscape.LandscapeTransform

/**
 * Landscape restore/save button bar.
 */
class RestoreSaveBar(private val screen: LandscapeScreen) {
    val container: LayoutBox
    /**
     * Last computed visibility; the slide listener and both position setters read it.
     */
    private var visible = false
    private var shownX = 0
    private var hiddenX = 0
    private var slideAnimation: PropertyAnimator? = null
    private var pendingUpdate = false
    /**
     * NaN never equals a target, so the first animateTo always proceeds.
     */
    private var currentX = Float.NaN
    private val restoreButton: ButtonWidget
    private val saveButton: ButtonWidget

    /**
     * Kept as one object so the same instance is passed to both add and remove on the nest's
     * changeEvent.
     */
    private val resetHandler: () -> Unit = {
        getLandscapeController().update()
    }

    init {
        val ui = getStage().ui
        val theme = ui.getTheme()
        val em = ui.scale

        LocalizedStrings.localeChangedEvent.add(::onLocaleChange)
        getLandscapeController().panStateEvent.add(::onPanStateChange)
        val layout = HorizontalLayout()
        layout.setGap(4 * em)
        container = LayoutBox(layout)

        val restoreButton = ButtonWidget()
        this.restoreButton = restoreButton
        restoreButton.handlesMotion = true
        restoreButton.init()
        restoreButton.ensureLabel().fontStyle = theme.smallFontStyle
        restoreButton.setVisibilityBinding(screen.hudReadConflict)
        val restoreIcon = YoStage.instance.textStyle.createBitmap("undo")
        restoreButton.setIconAlignment(0)
        restoreButton.setIconGap(2 * em)
        restoreButton.icon = restoreIcon
        restoreButton.clickEvent.add(::onRestoreAction)
        restoreButton.stateEvent.add(::onButtonStateChange)
        restoreButton.ensureLabel().text = LocalizedStrings.translate("Restore view")
        container.addChild(restoreButton)

        val saveButton = ButtonWidget()
        this.saveButton = saveButton
        saveButton.handlesMotion = true
        saveButton.name = "action-button"
        saveButton.init()
        saveButton.ensureLabel().fontStyle = theme.smallFontStyle
        saveButton.setVisibilityBinding(screen.hudReadConflict)
        saveButton.setIconAlignment(0)
        saveButton.setIconGap(2 * em)
        saveButton.clickEvent.add(::onSaveAction)
        saveButton.stateEvent.add(::onButtonStateChange)
        saveButton.ensureLabel().text = LocalizedStrings.translate("Save")
        container.addChild(saveButton)

        updateVisibility()
    }

    private val animationListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            // After a slide ends, the container stays visible only if the bar is still meant to be
            // shown, so a slide-out ends hidden.
            container.isVisible = visible
        }

        override fun onAnimationStart(animation: Animator) {
            // Made visible at the start so a slide-out is seen before it hides.
            container.isVisible = true
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }


    /**
     * Hidden position
     */
    fun setHiddenX(x : Int) {
        if (hiddenX == x) return
        hiddenX = x
        // A new hidden position moves the bar only while it is hidden; otherwise it is used on the
        // next hide.
        if (!visible) {
            animateTo(x.toFloat())
        }
    }

    /**
     * Shown position
     */
    fun setShownX(x : Int) {
        if (shownX == x) return
        shownX = x
        // A new shown position moves the bar only while it is visible; otherwise it is used on the
        // next show.
        if (visible) {
            animateTo(x.toFloat())
        }
    }

    fun forceUpdate() {
        // The flag makes the next visibility change jump straight to its position without sliding.
        // If visibility does not change now, the flag stays set until a change occurs.
        pendingUpdate = true
        updateVisibility()
    }


    fun detachListeners() {
        restoreButton.clickEvent.remove(::onRestoreAction)
        restoreButton.stateEvent.remove(::onButtonStateChange)
        saveButton.clickEvent.remove(::onSaveAction)
        saveButton.stateEvent.remove(::onButtonStateChange)
        LocalizedStrings.localeChangedEvent.remove(::onLocaleChange)
        getLandscapeController().panStateEvent.remove(::onPanStateChange)
        // Nest events are subscribed only while the bar is visible, so their removal is guarded.
        if (getNest().switchEvent.has(::onLandscapeSwitch)) {
            getNest().switchEvent.remove(::onLandscapeSwitch)
        }
        if (getNest().changeEvent.isSubscribed(resetHandler)) {
            getNest().changeEvent.remove(resetHandler)
        }
        slideAnimation?.cancel()
    }

    private fun animateTo(x: Float) {
        if (currentX == x) return
        currentX = x
        val animation = slideAnimation
        // The first call creates the 500 ms X animator and places the container directly, with no
        // slide.
        if (animation == null) {
            val newAnimation = AnimatorFactory.createXAnimator(container)
            newAnimation.duration = 500L
            slideAnimation = newAnimation
            container.x = x
            newAnimation.addListener(animationListener)
            return
        }
        animation.setFloatValues(x)
        // A running slide is cancelled and restarted toward the new target.
        if (animation.isRunning) {
            animation.cancel()
        }
        animation.start()
    }

    private fun updateLabels() {
        restoreButton.ensureLabel().text = LocalizedStrings.translate("Restore view")
        restoreButton.requestRedraw()
        saveButton.ensureLabel().text = LocalizedStrings.translate("Save")
        saveButton.requestRedraw()
    }

    fun getLandscape(): Landscape {
        return getNest().landscape
    }

    fun getNest(): LandscapeView2 {
        return screen.landscapeNest
    }

    private fun updateVisibility() {
        // Example: a panned controller with no game in regular mode gives visible. Once panning
        // ends and neither button is in state 2, it flips back.
        val visible = (getLandscapeController().isPanned() || getLandscapeController().isZoomed() || restoreButton.state == 2 || saveButton.state == 2 )
                && screen.getGame() !is FootballActionsPanel && screen.isRegularMode()
        if (this.visible != visible) {
            this.visible = visible
            screen.invalidate()
            val landscape = getNest()
            // Switch and change subscriptions exist only while the bar is visible.
            if (visible) {
                landscape.switchEvent.add(::onLandscapeSwitch)
                landscape.changeEvent.add(resetHandler)
            }
            else {
                landscape.switchEvent.remove(::onLandscapeSwitch)
                landscape.changeEvent.remove(resetHandler)
            }
            // Manifest mode shows only the restore button.
            saveButton.isVisible = landscape.mode != "manifest"
            if (pendingUpdate) {
                pendingUpdate = false
                val x = (if (visible) shownX else hiddenX).toFloat()
                slideAnimation?.cancel()
                currentX = x
                container.x = x
                container.isVisible = visible
            }
            else {
                if (!visible) {
                    animateTo(hiddenX.toFloat())
                }
                else if (container.parent != null) {
                    animateTo(shownX.toFloat())
                }
            }
        }
    }

    private fun onButtonStateChange(button: Any?) {
        // Only a change to state 1 rechecks, so a bar held open by a button in state 2 is
        // reconsidered when that button reaches state 1.
        if ((button as ButtonWidget).state == 1) updateVisibility()
    }

    private fun onLandscapeSwitch(e: Event?) {
        getLandscapeController().update()
    }

    private fun onPanStateChange(e: Any?) {
        updateVisibility()
    }

    private fun onLocaleChange() {
        // Labels are rebuilt on the nest's thread rather than on the thread that raised the locale
        // event.
        getThreadController().postTask {
            updateLabels()
        }
    }

    private fun onSaveAction(button: ButtonWidget) {
        logDebug("save")
        // Stores the current transform into the nest before the controller refreshes.
        getNest().updateTransform()
        getLandscapeController().update()
    }

    private fun onRestoreAction(button: ButtonWidget) {
        val landscapeView = getLandscape().view
        // The input mode is the key for the stored per-orientation transforms.
        val key = getLandscape().requireStage().getInputMode()
        var transform = landscapeView.defaultTransform
        if (getNest().mode == "manifest") {
            transform = LandscapeTransform()
            // Manifest mode fits the content inside the nest with no pan: a 1000x500 nest over
            // 2000x2000 content gives min(0.5, 0.25) = 0.25.
            transform.scale = Math.min(getNest().width / getLandscape().getView().getContentWidth(),
                    getNest().height / getLandscape().getView().getContentHeight())
            transform.pan.data[0] = 0f
            transform.pan.data[1] = 0f
        }
        else if (getNest().mode == "none") {
            // With no stored orientation transform, the view's default is used.
            transform = getLandscape().requireInfo().getOrientationInfo(key).transform ?: landscapeView.defaultTransform
        }
        if (transform != null) {
            // The rate of the landscape's intro animation.
            landscapeView.animateTransform(transform, 0.000625f) {
                // Once the animation ends, the result is written back for info or manifest mode.
                if (getNest().mode == "info") {
                    getNest().updateInfoTransform(key, null)
                }
                if (getNest().mode == "manifest") {
                    getNest().updateManifestTransform(key, transform)
                }
            }
        }
        // The controller is refreshed right away, not after the animation finishes.
        getLandscapeController().update()
    }

    private fun getStage() = getNest().requireStage()

    private fun getLandscapeController(): LandscapeViewController {
        return getNest().controller
    }

    private fun getThreadController(): ThreadHost {
        return getNest().threadController
    }

    fun isVisible(): Boolean {
        return visible
    }
}
