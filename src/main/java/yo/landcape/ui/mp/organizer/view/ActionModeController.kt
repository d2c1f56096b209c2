/*
 * Keeps the support action mode in step with ActionModeState updates. onActionModeStateChanged
 * stores the newest state, then does one of three things: it starts the mode when the state is
 * active and none is running, invalidates the running mode so its menu is prepared again, or
 * finishes the mode when the state is inactive. The callback shows and titles four menu items from
 * the bit flags in availableActions, sends clicks to the listener, and on destroy clears the
 * stored mode and asks the listener to refresh. The listener is optional and is set or cleared
 * from outside.
 */
package yo.landcape.ui.mp.organizer.view

import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode

import rs.core.log

import yo.landcape.ui.mp.StyleIds
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.organizer.viewmodel.ActionModeState

open class ActionModeController(private val activity: AppCompatActivity) {
    /**
     * Assigned in onCreateActionMode, not from the return value of startSupportActionMode.
     */
    private var actionMode: ActionMode? = null
    private var listener: OrganizerView? = null
    /**
     * The newest state; onPrepareActionMode prefers it over the state captured at start, so an
     * invalidate shows the current flags.
     */
    private var currentState: ActionModeState? = null

    private fun finishActionMode() {
        // Finishing triggers onDestroyActionMode, which may also clear the field; clearing it here
        // as well leaves it null in every case.
        if (actionMode != null) actionMode!!.finish()
        actionMode = null
    }

    private fun startActionMode(actionModeState: ActionModeState) {
        log("ActionModeStateUiController", "startActionMode")
        activity.startSupportActionMode(object: ActionMode.Callback {
            override fun onDestroyActionMode(mode: ActionMode) {
                log("ActionModeStateUiController", "onDestroyActionMode")
                // The identity check keeps the destroy of an older mode from clearing a newer one.
                if (actionMode === mode) actionMode = null
                val listener = getListener()
                listener?.refresh()
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                val inflater = mode.menuInflater
                inflater.inflate(StyleIds.action_mode_menu, menu)
                actionMode = mode
                return true
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // The click becomes a flag value that is passed on to the listener; with no
                // listener, the click is only logged.
                val flag = MenuActions.toActionFlags(item)
                log("ActionModeStateUiController", "onActionItemClicked: $flag")
                val listener = getListener()
                listener?.showMessage(flag)
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // Falls back to the state captured at start only if no state was recorded.
                val actionModeState = currentState ?: actionModeState
                val share = menu.findItem(ViewIds.action_share)
                val setAsActual = menu.findItem(ViewIds.action_set_as_actual)
                val favorite = menu.findItem(ViewIds.action_favorite)
                val delete = menu.findItem(ViewIds.action_delete)
                // Each item is visible only when its flag is set. For example, flags 1 and 16 show
                // set-as-actual and favorite, and hide delete (4096) and share (268435456).
                delete.setVisible(actionModeState.availableActions.has(4096))
                var t = ActionModeState.Companion
                delete.title = t.getActionTitle(4096)

                share.setVisible(actionModeState.availableActions.has(268435456))
                share.title = t.getActionTitle(268435456)

                setAsActual.setVisible(actionModeState.availableActions.has(1))
                setAsActual.title = t.getActionTitle(1)

                favorite.setVisible(actionModeState.availableActions.has(16))
                favorite.title = t.getActionTitle(16)
                return false
            }
        })
    }

    fun clearListener() {
        listener = null
    }

    fun getListener() = listener

    fun onActionModeStateChanged(actionModeState: ActionModeState) {
        val _actionMode = actionMode
        log("ActionModeStateUiController", "onActionModeStateChanged: myActionMode=$_actionMode, state changed to $actionModeState")
        currentState = actionModeState
        // This path is also safe when no mode is running, because finishActionMode ignores a null
        // mode.
        if (!actionModeState.active) {
            finishActionMode()
            return
        }
        if (_actionMode == null && actionModeState.active) {
            startActionMode(actionModeState)
        } else if (_actionMode != null && actionModeState.active) {
            // Invalidating makes the framework call onPrepareActionMode again with currentState.
            _actionMode.invalidate()
        }
    }

    fun setListener(onAction: OrganizerView?) {
        listener = onAction
    }
}
