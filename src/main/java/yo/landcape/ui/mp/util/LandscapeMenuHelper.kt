package yo.landcape.ui.mp.util

import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import yo.landcape.ui.mp.organizer.viewmodel.ActionModeState
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeActionsState

/**
 * The organizer toolbar's landscape actions. Each item's id is its action id, so a click reports
 * the action.
 */
object LandscapeMenuHelper {
    /**
     * An action shown as its icon in the toolbar.
     */
    fun addIconItem(context: Context, menu: Menu, state: LandscapeActionsState, actionId: Int): MenuItem {
        val item = addTextItem(context, menu, state, actionId)
        item.icon = ContextCompat.getDrawable(context, ActionIconMapper.getActionResource(actionId))
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return item
    }

    /**
     * An action shown by its title in the overflow menu.
     */
    fun addTextItem(context: Context, menu: Menu, state: LandscapeActionsState, actionId: Int): MenuItem {
        val item = menu.add(Menu.NONE, actionId, menu.size(), ActionModeState.getActionTitle(actionId))
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return item
    }

    /**
     * Icons turn white over the dark toolbar.
     */
    fun tintMenu(menu: Menu) {
        for (i in 0 until menu.size()) {
            val icon = menu.getItem(i).icon ?: continue
            val tinted = DrawableCompat.wrap(icon).mutate()
            DrawableCompat.setTint(tinted, Color.WHITE)
            menu.getItem(i).icon = tinted
        }
    }
}
