/*
 * Shows a popup menu of location actions anchored to a view and reports the chosen action as an
 * index through selectEvent. show builds the menu from a list of MenuItemModel, whose type decides
 * which of the four inflated items is visible; a click maps the item id back to the same index.
 * When the popup closes, all selectEvent listeners are removed and dismissEvent fires, so callers
 * must add their selection listener again before each show.
 */
package yo.location.ui.mp.search

import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import rs.core.event.FunctionSignal
import rs.core.event.UnitSignal
import rs.lib.AppLog
import yo.location.ui.mp.R
import yo.os.resources.R as OsR

class LocationMenuController {

    val dismissEvent = UnitSignal()
    @JvmField
    val selectEvent = FunctionSignal<Int>()

    private var popupMenu: MenuPopupHelper? = null

    private class MenuEntry(val index: Int, val resId: Int)

    /**
     * Each index is both the item's position in menu_location and the MenuItemModel type that
     * shows it, paired with its icon.
     */
    private val menuEntries = listOf(
            MenuEntry(0, OsR.drawable.ic_about_24dp),
            MenuEntry(1, OsR.drawable.ic_hourly_forecast_24dp),
            MenuEntry(2, R.drawable.ic_add_favorite),
            MenuEntry(3, R.drawable.ic_remove_favorite)
    )

    private var isShown = false

    /**
     * Reverses the index mapping; an id other than the four known items throws.
     */
    private fun toEntryIndex(id: Int): Int {
        return when (id) {
            R.id.about -> 0
            R.id.hourly_forecast -> 1
            R.id.add_favorite -> 2
            R.id.remove_favorite -> 3
            else -> throw IllegalArgumentException("Invalid arg ${id}");
        }
    }

    fun dismiss() {
        popupMenu?.dismiss()
    }

    fun clearSelection() {
        selectEvent.removeAll()
    }

    fun show(activity: Activity, anchor: View, menuViewModel:List<MenuItemModel>) {
        // A second call while a popup is open is ignored.
        if (popupMenu != null) return
        if (isShown) {
            throw IllegalStateException("Already shown")
        }
        val popupMenu = PopupMenu(activity, anchor)
        popupMenu.inflate(R.menu.menu_location)
        val menu = popupMenu.menu
        for (menuEntry in menuEntries) {
            val entry = menuViewModel.firstOrNull { it.type == menuEntry.index }
            val menuItem: MenuItem = menu.getItem(menuEntry.index)
            menuItem.isVisible = entry != null
            if (entry != null) {
                menuItem.title = entry.name
                menuItem.icon = ContextCompat.getDrawable(activity, menuEntry.resId)
            }
        }
        // With an empty model nothing is shown, and neither popupMenu nor isShown is set.
        if (menuViewModel.isEmpty()) return
        popupMenu.setOnMenuItemClickListener { item: MenuItem ->

            val entryIndex = toEntryIndex(item.itemId)
            selectEvent.fire(entryIndex)
            true
        }

        val menu1 = popupMenu.menu
        val helper = MenuPopupHelper(activity, menu1 as MenuBuilder, anchor)
        helper.setForceShowIcon(true)
        helper.setOnDismissListener {
            AppLog.logTagged("LocationMenuController", "onDismiss");
            selectEvent.removeAll()
            isShown = false
            this.popupMenu = null
            dismissEvent.fire()
        }
        helper.show()
        this.popupMenu = helper
        isShown = true
    }

}
