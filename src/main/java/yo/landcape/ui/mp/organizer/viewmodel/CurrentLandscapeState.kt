package yo.landcape.ui.mp.organizer.viewmodel

/**
 * The organizer's current landscape (the one selected, if any) and whether the organizer was opened
 * only to pick one (then a category's own screen is not offered).
 */
class CurrentLandscapeState(private val landscapeId: String?, @JvmField val isPickerMode: Boolean) {
    fun getLandscapeId(): String? = landscapeId
}
