/*
 * Builds a vertical stack in code: the platform spinner, a centred message, and a Cancel button
 * hidden until setCancelable(true). A click on that button is the only thing that fires onCancel.
 */
package yo.ui.view

import yo.app.R
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings

/**
 * A spinner with a message and, when cancelable, a Cancel button that fires onCancel.
 */
class ProgressView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    @JvmField
    val onCancel = UnitSignal()
    private val textView = TextView(context)
    private val cancelButton = Button(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // 16 dp turned into pixels; at density 2.0 that is 32 px on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(context))
        // The spinner is the first child, so index 0 reaches it; the ids let the parts be found by
        // id lookup.
        getChildAt(0).id = R.id.progress_bar
        textView.id = R.id.progress_text
        textView.gravity = Gravity.CENTER
        addView(textView)
        cancelButton.text = LocalizedStrings.translate("Cancel")
        // Hidden by default, so a new view cannot be cancelled until setCancelable(true) is
        // called.
        cancelButton.visibility = GONE
        cancelButton.setOnClickListener { onCancel.fire() }
        addView(cancelButton)
    }

    fun getText(): CharSequence? = textView.text

    fun setText(value: CharSequence?) {
        textView.text = value
    }

    fun setCancelable(value: Boolean) {
        cancelButton.visibility = if (value) VISIBLE else GONE
    }
}
