/*
 * The base list row holds a type, a selection flag, a private tag and a nullable name, which the
 * secondary constructor sets.
 */
package yo.weather.ui.mp.viewmodel

open class ListItem(val type: ItemType) {
    var isSelected = false
    private var tag: String = ""
    var name: CharSequence? = null

    constructor(
        type: ItemType,
        tag: String = "",
        name: String? = null
    ) : this(type) {
        this.tag = tag
        this.name = name
    }

}
