package yo.host.ui.help

import androidx.appcompat.app.AlertDialog
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import yo.activity.MainFragment

/**
 * The help window of the main screen: offers to report a problem by mail to support, with the
 * app's report; onClose fires when it is closed either way.
 */
class HelpController(private val fragment: MainFragment) {
    private val closeSignal = UnitSignal()
    private var dialog: AlertDialog? = null

    fun onClose(): UnitSignal = closeSignal

    fun open() {
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(LocalizedStrings.translate("Problem?"))
        builder.setMessage(LocalizedStrings.translate("Tell us what went wrong and we will look into it."))
        builder.setPositiveButton(LocalizedStrings.translate("Report issue")) { _, _ ->
            fragment.win.createBugReportSender().sendSupportReport()
        }
        builder.setNegativeButton(LocalizedStrings.translate("Cancel"), null)
        val d = builder.create()
        d.setOnDismissListener {
            dialog = null
            closeSignal.fire()
        }
        dialog = d
        d.show()
    }

    fun dispose() {
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }
}
