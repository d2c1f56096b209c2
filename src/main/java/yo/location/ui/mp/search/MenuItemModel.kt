/*
 * Menu entry whose type picks a popup item, and its title.
 */
package yo.location.ui.mp.search

class MenuItemModel(val type: Int, val name:String) {
}
