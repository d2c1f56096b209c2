/*
 * setItemsCount builds one ImageView per page from the drawable given to setDrawableRes, and
 * setSelected marks one dot through the view's selected state. setDrawableRes must come first,
 * because dots already built keep their old image.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * A row of page dots; the selected one is drawn in its selected state.
 */
class YoDotsView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var drawableRes = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setDrawableRes(res: Int) {
        drawableRes = res
    }

    fun setItemsCount(count: Int) {
        // Rebuilding clears the selection, so setSelected has to be called again afterwards.
        removeAllViews()
        // A 4 dp margin on each side makes an 8 dp gap between dots; at density 2 that is 16 px.
        val margin = (4 * resources.displayMetrics.density).toInt()
        for (i in 0 until count) {
            val dot = ImageView(context)
            dot.setImageResource(drawableRes)
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            lp.setMargins(margin, 0, margin, 0)
            addView(dot, lp)
        }
    }

    fun setSelected(index: Int) {
        for (i in 0 until childCount) {
            // An index outside 0 until childCount leaves every dot unselected.
            getChildAt(i).isSelected = i == index
        }
    }
}
