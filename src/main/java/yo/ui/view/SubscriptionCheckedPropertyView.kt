/*
 * Builds a horizontal row in code: a radio button, then a column with the title over the summary.
 * The checked state and its listener pass straight to the radio.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

/**
 * A subscription plan row: a radio button beside the plan's title and summary.
 */
class SubscriptionCheckedPropertyView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val radio = RadioButton(context)
    private val titleView = TextView(context)
    private val summaryView = TextView(context)

    init {
        orientation = HORIZONTAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        // Same padding as PropertyView: 16 dp on the sides and 8 dp above and below.
        setPadding(padding, padding / 2, padding, padding / 2)
        addView(radio)
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        titleView.textSize = 16f
        texts.addView(titleView)
        texts.addView(summaryView)
        addView(texts)
    }

    fun setTitle(text: CharSequence?) {
        titleView.text = text
    }

    fun setSummary(text: CharSequence?) {
        // Unlike PropertyView, an empty summary keeps its line visible.
        summaryView.text = text
    }

    fun setChecked(value: Boolean) {
        // The radio fires the listener set through setOnCheckedChangeListener when the value
        // changes, so code restoring state may set the listener afterwards.
        radio.isChecked = value
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        radio.setOnCheckedChangeListener(listener)
    }
}
