package yo.viewmodel

/**
 * A screen's progress view: shown while visible, with its text (none means "Please wait...") and
 * whether the user may cancel it.
 */
class ProgressState(@JvmField val isVisible: Boolean) {
    @JvmField
    var text: CharSequence? = null

    @JvmField
    var isCancelable: Boolean = false

    companion object {
        fun create(isVisible: Boolean): ProgressState = ProgressState(isVisible)
    }
}
