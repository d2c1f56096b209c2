package yo.lib.mp.gl.view.screen

import rs.core.event.Event
import rs.core.service.Analytics
import rs.lib.mp.gl.ui.ButtonWidget
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.view.GlScreenView

/**
 * Round button shown only for landscapes whose manifest lists actions, in screen mode 0, outside
 * display mode 2.
 */
class LandscapeActionsButton(private val view: GlScreenView) : ButtonWidget() {

    init {
        isInteractive = true
        setTouchable(true)
        setOnClickEnabled(false)
        setSkin(screen.buttonSkin)
        icon = YoStage.instance.textStyle.getPicture("smile")
    }

    private fun onLandscapeSwitch(e: Event?) {
        updateVisibility()
    }

    private fun updateVisibility() {
        val landscapeInfo = landscape.info
        val manifest = landscapeInfo?.manifest
        val actions = manifest?.actions
        // A null info, null manifest, null actions or empty actions list hides the button.
        isVisible = (actions != null) && actions.isNotEmpty() && (screen.screenMode == 0) && (view.displayMode != 2)
    }

    val screen: LandscapeScreen
        get() {
            return view.screen
        }

    override fun doStageAdded() {
        super.doStageAdded()

        // Listens only while on stage, and is detached in doStageRemoved.
        screen.landscapeNest.onLandscapeSwitched.add(::onLandscapeSwitch)

        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        screen.landscapeNest.onLandscapeSwitched.removeListener(::onLandscapeSwitch)
    }

    override fun doAction() {
        Analytics.logEvent("landscape_actions_button_action", null)
        screen.appController.openLandscapeActions()
    }

    val landscape: Landscape
        get() {
            return view.screen.landscapeNest.landscape
        }

    companion object {
    }

    override var typeName: String = "round-button"
}
