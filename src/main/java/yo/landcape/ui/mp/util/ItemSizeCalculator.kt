package yo.landcape.ui.mp.util

import android.content.Context

/**
 * The side of a square landscape tile in pixels, the same size the category screen gives its
 * thumbnails.
 */
object ItemSizeCalculator {
    fun calculate(context: Context): Int = GridLayoutHelper.calculateColumnCount(context)
}
