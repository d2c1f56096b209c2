/*
 * Mutable display state of the current-location option; create() returns a hidden instance, and
 * label stays "?" until assigned.
 */
package yo.location.ui.mp.properties.viewmodel

class OptionState {
    var visible = false
    var checked = false
    var label = "?"

    override fun toString(): String {
        return "visible=$visible, checked=$checked"
    }

    companion object {
        fun create(): OptionState {
            return OptionState().apply {
                visible = false
            }
        }
    }
}
