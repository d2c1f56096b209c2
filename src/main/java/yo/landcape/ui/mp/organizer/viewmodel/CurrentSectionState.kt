package yo.landcape.ui.mp.organizer.viewmodel

/**
 * The selected landscape and the actions the toolbar offers for it.
 */
class CurrentSectionState(private val selectedItem: LandscapeItem?, private val actions: LandscapeActionsState) {
    fun getSelectedItem(): LandscapeItem? = selectedItem

    fun getActions(): LandscapeActionsState = actions

    override fun toString(): String = "CurrentSectionState(selected=$selectedItem)"
}
