/*
 * Provides a preference row that shows a message and a button. The text is held in fields, so the
 * setters can be called before the row is bound. `onBindViewHolder` applies the stored text and
 * caches the bound views, so later setter calls also update the visible row. Button clicks go
 * through a companion helper to the optional `onButtonClick` lambda.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import yo.app.R

class AlertPreference : Preference {
    /**
     * This placeholder is shown until `setValueText` is called.
     */
    private var valueText: CharSequence = "[Text]"
    private var buttonText: CharSequence = "[Button]"
    /**
     * These are null until the first bind and then refer to the most recently bound row's views.
     */
    private var valueView: TextView? = null
    private var buttonView: TextView? = null
    /**
     * When this is null, pressing the button does nothing.
     */
    var onButtonClick: (() -> Unit)? = null

    /**
     * Delegates with null attributes; the two-argument constructor passes a default style
     * attribute of 0.
     */
    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    fun setButtonText(value: CharSequence) {
        buttonText = value
        if (buttonView != null) buttonView!!.text = value
    }

    fun setValueText(value: CharSequence) {
        valueText = value
        if (valueView != null) valueView!!.text = value
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemView = holder.itemView
        val textView = itemView.findViewById<TextView>(R.id.text)
        textView.text = valueText
        valueView = textView
        val buttonView = itemView.findViewById<TextView>(R.id.button)
        buttonView.text = buttonText
        // The lambda is read at click time, so an `onButtonClick` assigned after binding still
        // takes effect.
        buttonView.setOnClickListener(View.OnClickListener { button: View -> onButtonClicked(this, button) })
        this.buttonView = buttonView
        // The row itself is made non-clickable, so only the button responds to taps.
        itemView.isClickable = false
    }

    companion object {
        private fun onButtonClicked(alertPreference: AlertPreference, button: View) {
            val onButtonClick = alertPreference.onButtonClick
            if (onButtonClick != null) {
                onButtonClick()
            }
        }
    }
}
