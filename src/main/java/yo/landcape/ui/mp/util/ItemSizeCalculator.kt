package yo.landcape.ui.mp.util

import android.content.Context

object ItemSizeCalculator {

    /**
     * The side of a landscape thumbnail in the organizer's rows, in px: the column width of the
     * category grid (GridLayoutHelper), so a landscape shows at one size in both.
     */
    fun calculate(context: Context): Int = GridLayoutHelper.calculateColumnWidth(context)
}
