/*
 * Lays out a horizontal row of square ImageView cells, one child per WeatherCell, mirrored in
 * right-to-left layouts. setWeatherCells rebuilds the children, and onLayout places them at a
 * stride of cellHeight plus cellGap. showPlaceholders fills the row with invisible placeholder
 * cells until real data arrives.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import rs.core.CoreConfig
import rs.lib.android.util.DimenUtil
import yo.os.resources.DimenIds
import yo.os.resources.DrawableIds

class WeatherCellsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    ViewGroup(context, attrs, defStyle) {
    private var weatherCells: List<WeatherCell> = listOf()

    private var cellHeight = 48

    var cellGap: Int = 0

    private var isBlank = false

    val isEmptyOrPending: Boolean
        get() = weatherCells.isEmpty() || isBlank

    /**
     * Marks the row as pending, so isBlank must be set after setWeatherCells, which resets it to
     * false.
     */
    fun showPlaceholders() {
        setWeatherCells(mutableListOf<WeatherCell>().apply {
            repeat(4) {
                add(WeatherCell(DrawableIds.placeholderIcon, false))
            }
        })
        isBlank = true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rtl = DimenUtil.isRtl(this)
        val h = resources.getDimensionPixelSize(DimenIds.weatherCellsBarOffset)
        var left = (if (rtl) r - l else 0) + DimenUtil.sumInts(rtl, h)
        val top = paddingTop
        if (childCount == 0) {
            return
        }
        if (weatherCells.isEmpty()) {
            return
        }
        // Half the gap goes to each side as padding, so a gap of 7 gives 3 px per side.
        val padding = Math.round((cellGap / 2).toFloat())
        // Assumes child i belongs to cell i, which setWeatherCells keeps by adding one child per
        // cell in order.
        for (i in weatherCells.indices) {
            val cell = getChildAt(i)
            var right = DimenUtil.sumInts(rtl, cellHeight, cellGap) + left

            // After the swap, left holds the newly computed edge, so in right-to-left mode the
            // next cell continues from it without the reassignment below.
            if (rtl) {
                val swap = right
                right = left
                left = swap
            }
            val bottom = top + cellHeight
            cell.layout(left, top, right, bottom)
            cell.setPadding(padding, cell.paddingTop, padding, cell.paddingBottom)
            if (!rtl) {
                left = right
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        weatherCells.any { it.isBlank() }
        setMeasuredDimension(width, cellHeight)
    }

    /**
     * Does not request layout; the new height is used by the next setWeatherCells and layout pass.
     */
    fun setCellHeight(value: Int) {
        cellHeight = value
    }

    fun setWeatherCells(cells: List<WeatherCell>) {
        isBlank = false
        weatherCells = cells
        removeAllViews()
        if (cells.isEmpty()) {
            return
        }
        val size = cells.size
        for (i in 0 until size) {
            val image = ImageView(context)
            // -0x1 is opaque white, so every icon is tinted white.
            image.setColorFilter(-0x1)
            image.layoutParams = LayoutParams(cellHeight, cellHeight)
            val cell = cells[i]
            if (!cell.isBlank()) {
                image.setImageResource(cells[i].icon)
                image.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            image.visibility = if (cell.visible) View.VISIBLE else View.INVISIBLE
            if (CoreConfig.debugHighlight && cell.highlighted) {
                image.setBackgroundColor(0x5500FF00)
            }
            addView(image)
        }
        invalidate()
        requestLayout()
    }
}
