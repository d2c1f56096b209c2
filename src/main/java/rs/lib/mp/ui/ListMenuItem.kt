package rs.lib.mp.ui

/** A menu row: the title shown and the key that tells the choice. */
class ListMenuItem(val title: String, val key: String) {
    override fun toString(): String = title
}
