package yo.skyeraser.ui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import yo.app.R

/**
 * A tool of the sky eraser's bottom bar: its icon over its caption; the selected tool stands on a
 * lighter plate, a disabled one is dimmed.
 */
class BottomBarButton(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        gravity = Gravity.CENTER
        isClickable = true
        setBackgroundResource(R.drawable.sky_eraser_bottom_button_background)
    }

    fun setCaption(caption: String?) {
        text = caption
    }

    fun setButtonDrawable(drawable: Drawable?) {
        setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.4f
    }
}
