/*
 * Builds action-mode menu items from an ActionModeState. Each item uses the action constant as its
 * item id, takes its title from state.getAction and its visibility from state.policy, and gets the
 * icon that ActionIconMapper returns for that action, tinted. The two builders differ only in tint
 * colour and placement. showOptionalIcons lets items in the overflow list display those icons.
 */
package yo.landcape.ui.mp.util

import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import rs.lib.android.util.DrawableUtil
import yo.landcape.ui.mp.organizer.viewmodel.ActionModeState
import yo.os.resources.TextIds

object MenuHelper {
    fun createMenuItem(context: Context, menu: Menu, state: ActionModeState, action: Int): MenuItem {
        val menuItem = menu.add(Menu.NONE, action, 1, state.getAction(action).title)
        menuItem.icon = DrawableUtil.getTintedDrawable(context, ActionIconMapper.getActionResource(action), Color.WHITE)
        // Items the policy disables are still added to the menu, only hidden.
        menuItem.setVisible(state.policy.isEnabled(action))
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return menuItem
    }

    fun createTintedMenuItem(context: Context, menu: Menu, state: ActionModeState, action: Int): MenuItem {
        val menuItem = menu.add(Menu.NONE, action, 1, state.getAction(action).title)
        // The icon is tinted with the text2 colour rather than white, and the item below is placed
        // only in the overflow list, never on the bar.
        menuItem.icon = DrawableUtil.getTintedDrawable(context, ActionIconMapper.getActionResource(action), ContextCompat.getColor(context, TextIds.text2))
        menuItem.setVisible(state.policy.isEnabled(action))
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return menuItem
    }

    fun showOptionalIcons(menu: Menu) {
        // Only the appcompat MenuBuilder offers setOptionalIconsVisible; any other Menu is left
        // unchanged.
        if (menu !is MenuBuilder) {
            return
        }
        menu.setOptionalIconsVisible(true)
    }
}
