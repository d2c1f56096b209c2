/*
 * Builds a titled dialog that shows the given adapter in a list and reports the tapped row's
 * position to a callback. The click listener refers to the created dialog, so it is attached after
 * create(). A tap first dismisses the dialog and then invokes the callback with the row position.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import rs.core.locale.LocalizedStrings
import yo.app.R

object SurpriseDialogFactory {
    @JvmStatic
    fun createSurpriseDialog(activity: Activity, surpriseMenuAdapter: OverflowMenuAdapter, callback: (position: Int) -> Unit): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.surprise_list_layout, null)
        val list = view.findViewById<ListView>(R.id.list)

        list.adapter = surpriseMenuAdapter
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(LocalizedStrings.translate("Surprises"))
        builder.setView(view)
        val result = builder.create()
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            // The dialog is dismissed before the callback, so the callback can open other UI
            // without this list staying on screen.
            override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
                result.dismiss()
                callback(position)
            }
        }
        return result
    }
}
