/*
 * Shows the organizer's add menu as a single-choice dialog and sends the chosen entry back to the
 * organizer view model. The view model is looked up in the parent fragment's scope, so it is the
 * same instance that fragment uses. When the dialog is created, addMenuState must already hold an
 * AddMenuState with non-null items; otherwise creation throws. Each row's icon comes from
 * iconForIndex using the entry's code, so only codes 0, 1 and 2 can be shown.
 */
package yo.landcape.ui.mp.organizer.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import rs.lib.android.util.DrawableUtil

import yo.landcape.ui.mp.DrawableIds
import yo.landcape.ui.mp.organizer.viewmodel.AddMenuState
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.landcape.ui.mp.organizer.viewmodel.android.LandscapeUiViewModelFactory
import yo.os.resources.LayoutIds
import yo.os.resources.StringIds
import yo.os.resources.TextIds
import yo.ui.YoDialogFragment
import yo.viewmodel.TitledCode

class ItemChoiceDialogFragment : YoDialogFragment() {
    /**
     * Set only in onCreateDialogContent; onItemSelected reads it, so a selection before the dialog
     * is created would throw.
     */
    private lateinit var viewModel: LandscapeOrganizerViewModel

    override fun onCreateDialogContent(savedInstanceState: Bundle?): Dialog {
        // requireParentFragment throws unless this dialog is shown as a child of another fragment.
        viewModel = ViewModelProvider(requireParentFragment(), LandscapeUiViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java)
        val builder = AlertDialog.Builder(requireActivity())
        // The cast throws if the state holds some other type, and checkNotNull throws
        // IllegalStateException if the menu has no items.
        val choices = checkNotNull((viewModel.addMenuState.requireValue() as AddMenuState).menu.items)
        // -1 leaves every row unchecked; the lambda's which is the row position in choices.
        builder.setSingleChoiceItems(DialogItemAdapter(choices, this), -1) { dialog, which ->
            onItemSelected(choices, dialog, which)
        }
        return builder.create()
    }

    private fun onItemSelected(items: Array<TitledCode>, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // The whole TitledCode goes to the view model, not just its code.
        viewModel.onMenuItemClick(items[which])
    }

    /**
     * Called with an item's code, not its list position. Any value other than 0, 1 or 2 throws an
     * Error rather than an Exception.
     */
    private fun iconForIndex(index: Int) = when (index) {
        0 -> DrawableIds.ic_add_item_0
        1 -> DrawableIds.ic_add_item_1
        2 -> DrawableIds.ic_add_item_2
        else -> throw Error("item $index unknown")
    }

    /**
     * A nested class, not an inner one, so it is handed the fragment to get its inflater and icon
     * lookup.
     */
    class DialogItemAdapter(private val items: Array<TitledCode>, private val fragment: ItemChoiceDialogFragment) : BaseAdapter() {
        override fun getCount() = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = convertView
            // Inflates only when the list has no recycled row to reuse.
            if (view == null) view = fragment.layoutInflater.inflate(StringIds.dialog_list_item, parent, false)
            checkNotNull(view)
            val item = getItem(position) as TitledCode
            view.findViewById<ImageView>(LayoutIds.icon).setImageDrawable(
                    DrawableUtil.getTintedDrawableByColorRes(parent.context, fragment.iconForIndex(item.code), TextIds.icon_tint))
            view.findViewById<TextView>(LayoutIds.title).text = item.title
            return view
        }
    }

}
