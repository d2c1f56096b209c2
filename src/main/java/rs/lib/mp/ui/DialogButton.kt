package rs.lib.mp.ui

/** A dialog button: its label, what a click does, and whether the click closes the dialog. */
class DialogButton(val label: String) {
    var action: (() -> Unit)? = null
    var dismissOnClick = true
}
