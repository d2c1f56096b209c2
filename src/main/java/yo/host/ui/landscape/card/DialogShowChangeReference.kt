/*
 * Gives the fragment's dialog-visibility handler a function type. Invoking the object and calling
 * onDialogShowChange behave the same, and null is forwarded as is.
 */
package yo.host.ui.landscape.card

/** Forwards to [LandscapeCardFragment.onBindingDialogShowChange]. */
internal class DialogShowChangeReference(private val receiver: LandscapeCardFragment) : (Boolean?) -> Unit {
    override fun invoke(showing: Boolean?) {
        onDialogShowChange(showing)
    }

    fun onDialogShowChange(showing: Boolean?) {
        receiver.onBindingDialogShowChange(showing)
    }
}
