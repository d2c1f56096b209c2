package rs.lib.mp.ui

/** One choice of a list dialog: its id, its title, a summary line under it, and whether it is chosen. */
class LandscapeSelectionItem(val id: String, val title: String, var summary: CharSequence? = null) {
    var isSelected = false
}
