/*
 * Works out how many grid columns fit on screen and how wide each one is. calculateColumnCount
 * takes the shorter screen side minus a doubled margin and passes it, with a desired width read
 * from resources, to computeColumns. calculateColumnWidth divides the shorter side by that count.
 */
package yo.landcape.ui.mp.util

import android.content.Context
import android.content.res.Configuration

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

import rs.core.system.DeviceInfo
import rs.lib.util.ScreenUtils
import yo.os.resources.DimenIds

object GridLayoutHelper {
    private fun computeColumns(availableWidth: Int, desiredColumnWidth: Int): Int {
        val exact = availableWidth / desiredColumnWidth.toFloat()
        val inexact = floor(exact)
        // For the average, a fraction below 0.25 is raised to 0.25. Width 1000 with desired 240
        // gives exact 4.17, so it divides by 4.25, giving 235 and then 4 columns.
        val fraction = exact % 1f
        val average = (availableWidth / (inexact + fraction.coerceAtLeast(0.25f))).roundToInt()
        // Above 0.75 the width is sized for one more column plus a quarter. With 1000 and 210,
        // exact is 4.76, higher is 1000/5.25 ≈ 190, and the result is 5 columns.
        val higher = if (fraction > 0.75) {
            // We have an option to add columns and stay close to normal size
            (availableWidth / (inexact + 1f + 0.25f)).roundToInt()
        } else {
            average
        }
        // The columns of that width that fit: 1000 / 235 gives 4.
        return (availableWidth / higher.toFloat()).roundToInt()
    }

    fun calculateColumnCount(context: Context): Int {
        val desiredColumnWidth = context.resources.getDimension(DimenIds.dimen8).roundToInt()
        val screenSizePx = ScreenUtils.getRealScreenSize(context)
        var columnCount = 1
        val margin = context.resources.getDimensionPixelSize(DimenIds.dimen2) * 2
        val smallest = min(screenSizePx[0], screenSizePx[1]) - margin

        val configuration = context.getResources().getConfiguration()
        // Only debug mode in landscape uses the first screen dimension instead of the shorter
        // side.
        if (DeviceInfo.isDebugMode() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val largest = screenSizePx[0] - margin
            columnCount = computeColumns(largest, desiredColumnWidth)
        } else {
            columnCount = computeColumns(smallest, desiredColumnWidth)
        }
        return columnCount
    }

    fun calculateColumnWidth(context: Context): Int {
        val columnCount = calculateColumnCount(context)
        val screenSizeP = ScreenUtils.getRealScreenSize(context)
        val smallest = min(screenSizeP[0], screenSizeP[1])
        // Uses the shorter side without subtracting the margin, and integer division truncates,
        // e.g. 1080 / 4 = 270.
        val result = smallest / columnCount
        return result
    }
}
