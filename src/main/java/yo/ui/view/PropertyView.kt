/*
 * Builds a vertical row in code; the summary line takes space only while it has text.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A clickable settings row showing a title and, under it, the current value as a summary.
 */
open class PropertyView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        isClickable = true
        val padding = (16 * resources.displayMetrics.density).toInt()
        // Vertical padding is half the side padding: at density 3, 48 px on the sides and 24 px
        // above and below.
        setPadding(padding, padding / 2, padding, padding / 2)
        titleView.textSize = 16f
        addView(titleView)
        addView(summaryView)
    }

    fun setTitle(text: CharSequence?) {
        titleView.text = text
    }

    fun setSummary(text: CharSequence?) {
        summaryView.text = text
        // A null or empty summary hides the line, so the title stands alone.
        summaryView.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    /**
     * Returns the view itself, so callers can style the summary text.
     */
    fun getSummary(): TextView = summaryView

    fun setTopBottomPadding(padding: Int) {
        // Takes pixels and keeps the current left and right padding.
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}
