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
}
