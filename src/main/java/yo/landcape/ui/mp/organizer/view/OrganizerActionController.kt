package yo.landcape.ui.mp.organizer.view

import androidx.appcompat.app.AppCompatActivity

import yo.landcape.ui.mp.organizer.viewmodel.ActionModeState
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeActionsState

/**
 * The organizer's action mode, driven by the selected landscape's actions: a visible state starts
 * (or refreshes) the mode with those actions, a hidden one ends it.
 */
class OrganizerActionController(activity: AppCompatActivity) : ActionModeController(activity) {

    fun update(state: LandscapeActionsState?) {
        val modeState = ActionModeState(state?.isVisible == true)
        state?.actions?.getItems()?.forEach { modeState.addAction(it.id) }
        onActionModeStateChanged(modeState)
    }

    /**
     * Ends the mode without reporting it: the listener is gone first.
     */
    fun dispose() {
        clearListener()
        onActionModeStateChanged(ActionModeState(false))
    }
}
