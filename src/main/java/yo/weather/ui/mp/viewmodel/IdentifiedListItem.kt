/*
 * A list row with a fixed itemId, a mutable value and an optional detail. The constructor's name
 * goes into the inherited name, and displayName gives "" when that name is null.
 */
package yo.weather.ui.mp.viewmodel

abstract class IdentifiedListItem(
    type: ItemType,
    val itemId: String,
    name: String,
    value: String?,
) : ListItem(type) {
    var value: String? = value
    var detail: ListItemData? = null

    init {
        this.name = name
    }

    val displayName: String
        get() = this.name?.toString() ?: ""

    override fun toString(): String {
        return super.toString() + ", id=" + itemId + ", type=" + type + ", name=" + displayName + ", w=" + detail
    }
}
