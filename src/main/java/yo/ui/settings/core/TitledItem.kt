/*
 * Selectable item with a fixed title, a mutable summary and a visibility flag.
 */
package yo.ui.settings.core

open class TitledItem(id: String, title: String): SelectableItem(id) {
    val title: String
    var summary: String? = null

    var isVisible = true

    init {
        this.title = title
    }

    override fun toString(): String {
        // Extends the inherited toString with title and summary; a null summary appears as null.
        val builder = StringBuilder().append(super.toString())
        builder.append(", title=").append(title)
        builder.append(", summary=").append(summary)
        return builder.toString()
    }
}
