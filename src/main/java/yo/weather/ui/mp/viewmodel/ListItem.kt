package yo.weather.ui.mp.viewmodel

open class ListItem(val type: ItemType) {
    private var selected = false
    private var tag: String = ""
    private var name: CharSequence? = null

    /**
     * ListItem(type) alone resolves to the primary constructor. In both cases tag defaults to ""
     * and name to null.
     */
    constructor(
        type: ItemType,
        tag: String = "",
        name: String? = null
    ) : this(type) {
        this.tag = tag
        this.name = name
    }

    fun getName(): CharSequence? {
        return name
    }

    fun setName(name: CharSequence?) {
        this.name = name
    }

    val isSelected: Boolean
        get() = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
