package yo.ui.settings.core

/**
 * Base type for anything ItemGroup.addItem accepts; isSelected starts false.
 */
abstract class SelectableItem(id: String): Item(id) {
    var isSelected = false
}
