/*
 * Builds a horizontal row in code: a text column that fills the width and a SwitchCompat at the
 * end. isChecked and the listener pass straight to the switch, and a tap anywhere on the row
 * toggles it, so the listener fires for row taps as well.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/**
 * A switch row: a title, an optional summary under it, and the switch at the end.
 */
class YoSwitch(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val summaryView = TextView(context)
    private val switch = SwitchCompat(context)

    /**
     * Setting a different value fires the switch's checked-change listener.
     */
    var isChecked: Boolean
        get() = switch.isChecked
        set(value) {
            switch.isChecked = value
        }

    init {
        orientation = HORIZONTAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(titleView)
        // The summary takes no space until setSummary gives it text.
        summaryView.visibility = GONE
        texts.addView(summaryView)
        // Width 0 with weight 1 gives the text column all the width the switch leaves over.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(switch)
        // A tap on the row (its title) toggles the switch as a tap on the switch does, pressed.
        setOnClickListener {
            switch.isPressed = true
            switch.toggle()
            switch.isPressed = false
        }
    }

    fun setText(text: CharSequence?) {
        titleView.text = text
    }

    fun setSummary(text: CharSequence?) {
        summaryView.text = text
        // Null or empty text hides the summary again.
        summaryView.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        switch.setOnCheckedChangeListener(listener)
    }

    /**
     * The switch and title are disabled too, and a disabled row ignores taps; the summary keeps
     * its enabled look.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        switch.isEnabled = enabled
        titleView.isEnabled = enabled
    }
}
