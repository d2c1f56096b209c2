/*
 * Lets the card fragment's binding-change handler be passed as a function value. Calling invoke
 * and calling onBindingChange have the same effect, and a null id is forwarded too.
 */
package yo.host.ui.landscape.card

/** Forwards to [LandscapeCardFragment.onBindingChange]. */
internal class BindingChangeReference(private val receiver: LandscapeCardFragment) : (String?) -> Unit {
    override fun invoke(selectedId: String?) {
        onBindingChange(selectedId)
    }

    fun onBindingChange(selectedId: String?) {
        receiver.onBindingChange(selectedId)
    }
}
