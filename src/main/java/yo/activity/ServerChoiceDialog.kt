/*
 * Shows a single-choice dialog for the root domain kept in PrefsStore. An automatic entry comes
 * first, and an extra domain is offered only when the license estimate or the build is Russian.
 */
package yo.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import rs.core.CoreConfig
import rs.core.locale.LocalizedStrings
import yo.core.options.PrefsStore
import yo.lib.mp.model.YoModel

object ServerChoiceDialog {

    fun show3(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(LocalizedStrings.translate("Server"))

        // The first entry means automatic choice and is stored as null
        fun onServerSelected(serverList: ArrayList<String>, dialog: DialogInterface, which: Int) {
            val server = serverList[which]
            PrefsStore.setUserRootDomain(if (which == 0) null else server)
            dialog.dismiss()
        }

        val list = arrayListOf(LocalizedStrings.translate("Auto"), "server.example")
        if (YoModel.licenseManager.isRussiaAccountEstimation || CoreConfig.isRussianBuild) list.add("server-ru.example")
        val serverList = ArrayList<String>(list)
        // If no domain is stored, or the stored one is not in the list, the automatic entry is
        // preselected.
        val index = serverList.indexOf(PrefsStore.getUserRootDomain())
        builder.setSingleChoiceItems(serverList.toTypedArray(), if (index == -1) 0 else index) { dialog, which -> onServerSelected(serverList, dialog , which) }
        builder.create().show()

    }
}
