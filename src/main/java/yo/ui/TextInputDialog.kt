/*
 * Shows an AlertDialog with one text field and reports the outcome through the onSubmit, onCancel
 * and onDismiss callbacks, which need to be set before the user acts. show builds and returns the
 * dialog without showing it. Once shown, the positive button submits the input with leading and
 * trailing characters up to the space trimmed, and keeps the dialog open when nothing is left.
 * Focus changes on the field open and close the soft keyboard.
 */
package yo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import rs.core.locale.LocalizedStrings
import yo.os.resources.R

class TextInputDialog(private val activity: Activity) {
    @JvmField
    var onSubmit: ((value: String) -> Unit)? = null
    @JvmField
    var onCancel: (() -> Unit)? = null
    @JvmField
    var onDismiss: (() -> Unit)? = null

    fun show (title: String, hint:String, oldValue: String?, inputType:Int): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val view = LayoutInflater.from(activity).inflate(R.layout.content_location_editor, null)
        val editText = view.findViewById<EditText>(R.id.editTextSearch)
        editText.hint = hint
        editText.setText(oldValue)
        // Puts the cursor after the old text so typing continues from its end.
        if (oldValue != null && oldValue.length != 0) {
            val pos = oldValue.length
            editText.setSelection(pos)
        }

        builder.setView(view)

        val dialog = builder.create()
        dialog.setOnDismissListener {
            onDismiss?.invoke()
        }
        // Flag 0x10 shows a single "Next" button instead of Ok/Cancel
        if ((inputType and 0x10) != 0) {
            // The empty listener only creates the button; its real handler is attached on show.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, LocalizedStrings.translate("Next")) { dialogInterface, i -> }
        }
        else {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, LocalizedStrings.translate("Ok")) { dialogInterface, i -> }
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, LocalizedStrings.translate("Cancel")) { dialogInterface, i ->
                onCancel?.invoke()
            }
        }
        // Fires when the dialog is cancelled, such as by the back key; the Cancel button calls
        // onCancel itself.
        dialog.setOnCancelListener {
            onCancel?.invoke()
        }

        // The positive button gets its real handler here, so that empty input keeps the dialog open
        dialog.setOnShowListener { dialogInterface ->
            val button: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {view ->
                var text = editText.text.toString()
                // Trims characters at or below ' ' from both ends. For "  ab ", start moves to 2
                // and end falls from 4 to 3, giving "ab". All-blank input ends with start past end
                // and gives an empty string.
                if (!TextUtils.isEmpty(text)) {
                    var start = 0
                    var end = text.length - 1
                    var trimming = false
                    while (start <= end) {
                        var match:Boolean = text[if (trimming == false) start else end] <= ' '
                        if (trimming == false) {
                            if (match) start++
                            else trimming = true
                        }
                        else if (match) end--
                        else break
                    }
                    text = text.subSequence(start, end + 1).toString()
                }
                // Empty text leaves the dialog open and calls nothing.
                if (text.length > 0) {
                    onSubmit?.invoke(text)
                    dialog.dismiss()
                }
            }
            // Enables the button only while the field is non-empty; blank-only text still enables
            // it, and a click then does nothing.
            val watcher = ButtonEnablingTextWatcher(button)
            editText.addTextChangedListener(watcher)
            val context = button.context
            val parent = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            parent.showSoftInput(editText, 0)
        }
        editText.onFocusChangeListener = View.OnFocusChangeListener{ view, hasFocus ->
            view.post { toggleKeyboard(this, hasFocus, view) }
        }
        editText.requestFocus()
        return dialog
    }

    class ButtonEnablingTextWatcher(private val button: Button) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            val z = charSequence == null || charSequence.length == 0
            button.isEnabled = z.not()
        }

        override fun afterTextChanged(editable: Editable?) {
        }
    }

    companion object {
        private fun toggleKeyboard(owner:TextInputDialog, hasFocus: Boolean, view: View) {
            val parent = owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (hasFocus) parent.showSoftInput(view, 1)
            else parent.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

}
