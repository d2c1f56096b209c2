package yo.viewmodel

/**
 * A dialog a view model asks its screen to show (visible) or to close: its message, or the
 * items to choose from.
 */
open class DialogState(@JvmField val isVisible: Boolean) {
    @JvmField
    var message: String? = null

    @JvmField
    var items: Array<DialogItem>? = null
}
