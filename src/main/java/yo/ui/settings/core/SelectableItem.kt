package yo.ui.settings.core

/**
 * Base type for anything ItemGroup.addItem accepts; isSelected starts false, and its preference
 * takes clicks while isSelectable holds.
 */
abstract class SelectableItem(id: String): Item(id) {
    var isSelected = false
    var isSelectable = true
}
