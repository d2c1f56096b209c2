package yo.lib.mp.model.ui

import rs.core.event.Observable
import rs.lib.mp.ui.LandscapeSelectionItem

/**
 * A dialog that offers a titled list of choices; selectedId holds the id chosen, null for none.
 */
abstract class ListChoiceDialogViewModel {
    abstract val title: String
    abstract val items: List<LandscapeSelectionItem>

    val selectedId = Observable<String?>(null)

    /** The dialog is to be shown. */
    val show = Observable(false)

    /** The chosen item; the first one while none of them is chosen. */
    fun findSelectedItem(): LandscapeSelectionItem = items.firstOrNull { it.id == selectedId.value } ?: items.first()
}
