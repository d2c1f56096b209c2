/*
 * Wraps the fragment's onBindingDialogShowChange as a (Boolean?) -> Unit function, and passes the
 * nullable flag on without interpreting it.
 */
package yo.host.ui.landscape.card

internal class DialogShowChangeCallback(private val receiver: LandscapeCardFragment) : (Boolean?) -> Unit {
    override fun invoke(showing: Boolean?) {
        onDialogShowChange(showing)
    }

    fun onDialogShowChange(showing: Boolean?) {
        receiver.onBindingDialogShowChange(showing)
    }
}
