/*
 * A frame layout that inflates its content from a layout resource and shows an icon, a text label
 * and a selector view. Highlighting activates the selector and turns the text white and bold and
 * the icon white, while removing the highlight restores the text color read right after inflation.
 * The child views are found by id on each access rather than cached.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.weather.ui.mp.WeatherDimenIds
import yo.weather.ui.mp.WeatherLayoutIds

class WeatherTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * The image is applied before the backing field is stored, and the getter returns 0 until a
     * value is set.
     */
    var iconResId: Int = 0
        set(value) {
            iconView.setImageResource(value)
            field = value
        }

    private var defaultTextColor = 0

    init {
        inflate(context, WeatherLayoutIds.stringError, this)
        // Focus is mirrored onto the selector's selected state, which is kept apart from the
        // activated state used for highlighting.
        setOnFocusChangeListener { _, hasFocus -> selector.isSelected = hasFocus }
        // Read once right after inflation so that updateHighlight(false) can restore it.
        defaultTextColor = textView.currentTextColor
        // Stays hidden until non-empty text is set.
        textView.setVisibleOrGone(false)
    }

    var text: CharSequence = ""
        set(value) {
            textView.text = value
            // Empty text hides the label with GONE, so it takes no space.
            textView.setVisibleOrGone(value.isNotEmpty())
            field = value
        }

    fun setHighLighted(value: Boolean) {
        selector.isActivated = value
        updateHighlight(value)
    }

    private fun updateHighlight(value: Boolean) {
        if (value) {
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(Typeface.DEFAULT_BOLD)
            iconView.setColorFilter(Color.WHITE)
        }
        else {
            textView.setTextColor(defaultTextColor)
            textView.setTypeface(Typeface.DEFAULT)
            iconView.setColorFilter(Color.TRANSPARENT)
        }
    }

    @get:SuppressLint("WrongViewCast")
    private val selector get() =
        requireViewById<View>(WeatherDimenIds.buttonCorner)

    private val iconView get() =
        findViewById<View>(WeatherDimenIds.cardPadding) as ImageView

    @get:SuppressLint("WrongViewCast")
    private val textView
        get() = findViewById<View>(WeatherDimenIds.tooltipHeight) as TextView

}
