/*
 * Shows ListMenuItem entries in an AlertDialog that init builds once from an inflated view holding
 * a ListView. Tapping a row passes the adapter's item to onShow. Dismissing the dialog passes this
 * menu to onHide, and calling reset shows the dialog.
 */
package rs.lib.mp.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import rs.lib.mp.LayoutResIds
import rs.lib.mp.StringResIds

class ListMenuDialog(private val items: ArrayList<ListMenuItem>, private val context: Context):
        ToggleCallbacks() {

    private val inflater:LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val view:View = inflater.inflate(LayoutResIds.iconResId,null)
    private val dialog: AlertDialog

    init {

        // The cast throws if the view found under this id is not a ListView.
        val listView = view.findViewById<View>(StringResIds.titleResId) as ListView

        listView.adapter = ListMenuAdapter(context, LayoutResIds.layoutResId, StringResIds.messageResId, items.toTypedArray())

        // Inside init, this is the ListMenuDialog, so the handler can read its callbacks.
        listView.setOnItemClickListener { parent, view, position, id ->
            onItemClick(listView, this, parent, view, position, id)
        }

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setOnDismissListener { di ->
            onDismiss(this, di)
        }
        // checkNotNull throws IllegalStateException if create returns null; this is the only place
        // the non-null dialog is assigned.
        dialog = checkNotNull(builder.create())
    }

    private fun onItemClick(listView:ListView, menu:ListMenuDialog, parent: AdapterView<*>, view:View, position:Int, id:Long) {
        // The position indexes the adapter built from items, so this is the item shown in the
        // tapped row.
        val item = listView.adapter.getItem(position) as ListMenuItem
        // A null onShow makes the tap do nothing.
        menu.onShow?.invoke(item);
    }

    private fun onDismiss(menu: ListMenuDialog, di: DialogInterface) {
        menu.onHide?.invoke(menu)
    }

    override fun reset() {
        dialog.show()
    }
}
