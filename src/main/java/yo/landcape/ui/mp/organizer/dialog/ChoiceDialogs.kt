/*
 * Builds an AlertDialog that shows TitledCode entries as a single-choice list, where each row
 * comes from a list-item layout and shows the entry's title and a tinted icon. The icon is chosen
 * from the entry's code by iconForAction. Picking a row dismisses the dialog and passes that
 * entry's code to the caller's callback. Every code must be one that iconForAction knows, or
 * getView throws when that row is drawn.
 */
package yo.landcape.ui.mp.organizer.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import rs.lib.android.util.DrawableUtil

import yo.lib.mp.model.mp.R
import yo.landcape.ui.mp.DrawableIds
import yo.os.resources.LayoutIds
import yo.os.resources.OsDrawableIds
import yo.os.resources.StringIds
import yo.os.resources.TextIds
import yo.viewmodel.TitledCode

object ChoiceDialogs {

    @JvmStatic
    fun create(activity: Activity, items: Array<TitledCode>, callback: (Int) -> Unit): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        // A checked position of -1 means no row is preselected. The click lambda gets the row
        // position, which is the index into items.
        builder.setSingleChoiceItems(object : BaseAdapter() {
            override fun getCount() = items.size

            override fun getItem(position: Int): Any = items[position]

            override fun getItemId(position: Int) = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view: View? = convertView
                // The list recycles rows through convertView, so a layout is inflated only when
                // there is no old view to reuse.
                if (view == null) view = activity.layoutInflater.inflate(StringIds.dialog_list_item, parent, false)
                checkNotNull(view)
                val item = getItem(position) as TitledCode
                view.findViewById<ImageView>(LayoutIds.icon).setImageDrawable(
                        DrawableUtil.getTintedDrawableByColorRes(parent.context, iconForAction(item.code), TextIds.icon_tint))
                view.findViewById<TextView>(LayoutIds.title).text = item.title
                return view
            }
        }, -1) { dialog, which -> onChoiceSelected(callback, items, dialog, which) }
        return builder.create()
    }

    private fun onChoiceSelected(callback: (Int) -> Unit, items: Array<TitledCode>, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Dismiss comes before the callback, so the dialog is already closing when the callback
        // runs.
        callback(items[which].code)
    }

    /**
     * The known codes are powers of two, from 1 up to 268435456; for example 16 maps to the share
     * drawable. Any code outside this set throws IllegalArgumentException.
     */
    fun iconForAction(action: Int) = when(action) {
        1 -> DrawableIds.ic_action_1
        2 -> OsDrawableIds.ic_action_2
        16 -> R.drawable.ic_share_grey600_24dp
        256 -> DrawableIds.ic_action_256
        4096 -> OsDrawableIds.ic_action_4096
        65536 -> DrawableIds.ic_action_65536
        1048576 -> DrawableIds.ic_action_1048576
        16777216 -> DrawableIds.ic_action_16777216
        268435456 -> DrawableIds.ic_action_268435456
        else -> throw IllegalArgumentException("Unknown action id")
    }
}
