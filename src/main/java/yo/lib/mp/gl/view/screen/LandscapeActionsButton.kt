/*
 * A round button with the smile icon that logs an analytics event and opens the landscape actions
 * on click. While on stage it follows the landscape nest's switch event, so each switch rechecks
 * visibility: it is shown only when the landscape manifest has surprise-menu children, the screen
 * is in regular mode and displayMode is not 2.
 */
package yo.lib.mp.gl.view.screen

import rs.core.event.Event
import rs.core.service.Analytics
import rs.lib.mp.gl.ui.ButtonWidget
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.view.GlScreenView

class LandscapeActionsButton(private val view: GlScreenView) : ButtonWidget() {

    init {
        isInteractive = true
        handlesMotion = true
        icon = YoStage.instance.textStyle.createBitmap("smile")
    }

    private fun onLandscapeSwitch(e: Event?) {
        updateVisibility()
    }

    private fun updateVisibility() {
        val landscapeInfo = landscape.info
        val manifest = landscapeInfo?.manifest
        val actions = manifest?.surpriseMenuUi?.children
        // A null info, manifest or menu hides the button.
        isVisible = (actions != null) && actions.isNotEmpty() && screen.isRegularMode() && (view.displayMode != 2)
    }

    val screen: LandscapeScreen
        get() {
            return view.screen
        }

    override fun doStageAdded() {
        super.doStageAdded()

        screen.landscapeNest.switchEvent.add(::onLandscapeSwitch)

        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        screen.landscapeNest.switchEvent.remove(::onLandscapeSwitch)
    }

    override fun onClick() {
        Analytics.logEvent("landscape_actions_button_action", null)
        view.commands.openLandscapeActions()
    }

    val landscape: Landscape
        get() {
            return view.screen.landscapeNest.landscape
        }

    companion object {
    }

    override var styleClass: String? = "round-button"
}
