/*
 * Shows a view model's items as a single-choice list in an AlertDialog. buildDialog marks each
 * item selected from the view model's selectedId. Every tap writes the tapped item's id back to
 * selectedId at once, and confirming only dismisses. ChoiceAdapter draws each row from the items'
 * isSelected flags, which markSelected keeps to one at a time.
 */
package yo.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import rs.core.locale.LocalizedStrings
import rs.lib.mp.ui.LandscapeSelectionItem
import yo.lib.mp.model.ui.ListChoiceDialogViewModel
import yo.os.resources.R as MpR

class ListChoiceDialog(private val viewModel: ListChoiceDialogViewModel, private val activity: Activity) {
    // When set, selecting an item confirms right away and no OK button is shown
    @JvmField
    var dismissOnSelect = false

    fun buildDialog(): Dialog {
        // Starts as a no-op and is reassigned once the dialog exists; the button and item
        // listeners capture this variable, so they call the later dismiss.
        var onConfirm: () -> Unit = {}
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setTitle(viewModel.title)
        if (!dismissOnSelect) {
            val view = activity.getLayoutInflater().inflate(R.layout.dialog_only_button, null as ViewGroup?)
            builder.setView(view)
            val button = view.findViewById<Button>(R.id.dialog_button)
            button.setText(LocalizedStrings.translate("OK"))
            // The selection is already stored by the item click, so OK only closes the dialog, and
            // cancelling does not undo a tap.
            button.setOnClickListener { view -> onConfirm() }
        }
        val items = viewModel.items
        for (item in items) {
            // The radio state on screen comes from these flags, not from the checked index passed
            // to setSingleChoiceItems.
            item.isSelected = item.id == viewModel.selectedId.value
        }
        val adapter = ChoiceAdapter(activity, R.layout.simple_choice_checked, items)
        builder.setSingleChoiceItems(adapter, 0, DialogInterface.OnClickListener { dialogInterface, i ->
            adapter.markSelected(i)
            var item = items[i]
            viewModel.selectedId.value = item.id
            if (dismissOnSelect) {
                onConfirm()
            }
        })
        val dialog = builder.create()
        onConfirm = {
            dialog.dismiss()
        }
        return dialog
    }

    private class ChoiceAdapter(context: Context, textViewResourceId: Int, private val items: List<LandscapeSelectionItem>) : ArrayAdapter<LandscapeSelectionItem>(context, textViewResourceId, items) {
        /**
         * Sets isSelected true only at index; an index outside the list clears every item.
         */
        fun markSelected(index: Int) {
            val size = items.size
            for (i in 0 until size) {
                val item = items[i]
                item.isSelected = i == index
            }
            notifyDataSetChanged()
        }

        /**
         * Reuses convertView when given. Padding, texts and radio state are set on every call, so
         * a reused row keeps nothing from its previous item.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            if (convertView == null) {
                val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = layoutInflater.inflate(R.layout.simple_choice_checked, parent, false)
            } else {
                view = convertView
            }

            var padl = context.resources.getDimensionPixelSize(MpR.dimen.list_choice_paddingLeftDefault)
            var padr = context.resources.getDimensionPixelSize(MpR.dimen.list_choice_paddingRightDefault)
            var padv = context.resources.getDimensionPixelSize(MpR.dimen.list_choice_paddingVerticalDefault)
            view.setPadding(padl, padv, padr, padv)
            val item: LandscapeSelectionItem = getItem(position) ?: throw IllegalStateException("Required value was null.")
            val textView: TextView = view.findViewById(MpR.id.textTitle)
            textView.text = item.title

            // The summary is rendered as HTML, and its view is hidden when the summary is null or
            // empty.
            var subtitle: String = if (item.summary != null) item.summary.toString() else ""
            val subtitleView: TextView = view.findViewById(MpR.id.textSubtitle)
            subtitleView.text = Html.fromHtml(subtitle)
            subtitleView.visibility = if (TextUtils.isEmpty(item.summary)) View.GONE else View.VISIBLE
            val checkBox: RadioButton = view.findViewById(MpR.id.radioBtn)
            checkBox.isChecked = item.isSelected
            // Not clickable or focusable, so taps reach the list row and go through the dialog's
            // click listener.
            checkBox.isClickable = false
            checkBox.isFocusable = false
            view.tag = item
            return view
        }
    }
}
