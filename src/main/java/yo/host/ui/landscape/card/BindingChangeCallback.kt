/*
 * Adapts the card fragment's onBindingChange to a (String?) -> Unit function, passing the id
 * through unchanged.
 */
package yo.host.ui.landscape.card

internal class BindingChangeCallback(private val receiver: LandscapeCardFragment) : (String?) -> Unit {
    override fun invoke(id: String?) {
        onBindingChange(id)
    }

    fun onBindingChange(id: String?) {
        receiver.onBindingChange(id)
    }
}
