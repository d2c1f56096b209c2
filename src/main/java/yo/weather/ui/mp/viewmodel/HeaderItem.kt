/*
 * List header row whose title becomes the item name, with summary and expanded state.
 */
package yo.weather.ui.mp.viewmodel

class HeaderItem(title: String, tag: String) : ListItem(ItemType.TYPE_HEADER, tag) {
    var summary = ""
    var expanded = false

    init {
        this.name = title
    }
}
