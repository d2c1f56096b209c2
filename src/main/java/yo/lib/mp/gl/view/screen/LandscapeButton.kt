/*
 * Round landscape button whose icon is blanked or shown by a hidden flag, recomputed from build
 * flags, install age, highlight state and whether a landscape was ever selected. On stage add it
 * sizes itself, applies the colour and, through a posted main-thread task, subscribes to option
 * changes so visibility is rechecked. On removal it unsubscribes and dismisses the tooltip
 * controller. Clicks log an analytics event and run clickAction, which is copied from
 * defaultClickAction at construction, so reassigning defaultClickAction later does not change it.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.EventListener
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.ButtonWidget
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.view.screen.header.ButtonTooltipController
import yo.lib.mp.model.YoModel

/**
 * Round button with the landscape icon
 */
class LandscapeButton(val view: GlScreenView) : ButtonWidget() {

    var guideController: ButtonTooltipController? = null
        set(value) {
            // A controller may be set only once: clearing to null is always allowed, but assigning
            // a non-null value while one is held throws.
            if (value != null && field != null) throw IllegalStateException("guideController is already set")
            field = value
        }
    /**
     * Default click action
     */
    var defaultClickAction: Function0<Unit> = {
        App.mainThreadController.postTask {
            view.window.openLandscapeOrganizer()
        }
    }
    /**
     * Current click action, default value is defaultClickAction
     */
    var clickAction = defaultClickAction
    private var hidden: Boolean = false
        set(value) {
            // Returns early when the value is unchanged, so applyColor runs only on a real flip.
            if (field == value) return
            field = value
            applyColor()
        }
    private var highlighted: Boolean = false

    init {
        this.name = "landscapeButton"
        this.isInteractive = true
        this.handlesMotion = true
        setIgnoreSkinSize(true)
        icon = YoStage.instance.textStyle.createBitmap("landscape")
        setVisibilityBinding(view.screen.hudReadConflict)
    }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The change may arrive on another thread; the work runs on this widget's thread and
            // is dropped if the button was disposed by then.
            threadController.postTask {
                if (isDisposed) return@postTask
                updateVisibility()
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        checkNotNull(icon).color = 0xffffff
        updateVisibility()
        applyColor()
        // Each stage add enlarges the current minimum size by 20 percent.
        minWidth *= 1.2f
        minHeight *= 1.2f
        // Subscribing is posted to the main thread and skipped if the button is disposed before
        // the task runs.
        App.mainThreadController.postTask {
            if (isDisposed) return@postTask
            YoModel.options.onChange.addListener(optionsListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        App.mainThreadController.postTask {
            YoModel.options.onChange.removeListener(optionsListener)
        }
        guideController?.dismiss()
        YoModel.options.onChange.removeListener(optionsListener)
    }

    /**
     * Click handler, runs clickAction
     */
    override fun onClick() {
        Analytics.logEvent("landscape_button_action", null)
        clickAction()
    }

    fun highlight() {
        val skin = defaultSkin as AlphaSkin
        skin.startHighlight()
        this.highlighted = true
        updateVisibility()
    }

    fun unhighlight() {
        val skin = defaultSkin as AlphaSkin
        skin.stopHighlight()
        this.highlighted = false
        updateVisibility()
    }

    override var styleClass: String? = "round-button"

    private fun applyColor() {
        val icon = checkNotNull(icon)
        if (hidden) {
            // Hidden means a zero icon colour with its colour transform cleared; the widget itself
            // stays in the layout.
            icon.color = 0
            icon.setColorTransform(null)
        }    else    {
            icon.color = 0xffffff
        }
    }

    private fun updateVisibility() {
        val time = TimeUtil.now()
        val installTime = DeviceInfo.getInstallTime()
        // 86400000 ms is one day, so the cutoff is 30 days after install, and an unknown (NaN)
        // install time counts as not recent. Example: installed 10 days ago, not highlighted and a
        // landscape already selected gives hidden = false.
        val notRecentlyInstalled = TimeUtil.isNaN(installTime) || time > installTime + 86400000L * 30
        hidden = !CoreConfig.isPreview
                && !CoreConfig.isDemo
                    && (highlighted
                    || notRecentlyInstalled
                    || !GeneralOptions.isLandscapeWasSelected)
    }
}
