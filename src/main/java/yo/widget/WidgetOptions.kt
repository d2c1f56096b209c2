/*
 * Holds the minimum and maximum width and height the launcher reports for a widget, read from an
 * AppWidgetManager options Bundle or given directly. On API 31 and later it also holds the list of
 * exact sizes. copy duplicates the numbers but shares the sizes list.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.util.SizeF

class WidgetOptions {
    @JvmField
    var minWidth: Int = 0
    @JvmField
    var minHeight: Int = 0
    @JvmField
    var maxHeight: Int = 0
    @JvmField
    var maxWidth: Int = 0
    var sizes: List<SizeF>? = null
        private set

    constructor(minWidth: Int, minHeight: Int, maxWidth: Int, maxHeight: Int) {
        this.minWidth = minWidth
        this.minHeight = minHeight
        this.maxHeight = maxHeight
        this.maxWidth = maxWidth
    }

    constructor(options: Bundle) {
        // Keys missing from the bundle read as 0, which hasMinWidth treats as no width reported.
        this.maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        this.minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        this.maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        this.minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        // OPTION_APPWIDGET_SIZES is read only from API 31; on older versions sizes stays null.
        if (Build.VERSION.SDK_INT >= 31) {
            sizes = options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        }
    }

    /**
     * Used by copy, which then sets every field itself.
     */
    private constructor()

    fun copy(): WidgetOptions {
        val options = WidgetOptions()
        options.minWidth = this.minWidth
        options.minHeight = this.minHeight
        options.maxHeight = this.maxHeight
        options.maxWidth = this.maxWidth
        // The list reference is shared, so both objects see the same SizeF list.
        options.sizes = this.sizes
        return options
    }

    fun hasMinWidth(): Boolean {
        return this.minWidth != 0
    }

    override fun toString(): String {
        // hasSizes is false for both a null list and an empty one.
        val hasSizes = sizes != null && !sizes!!.isEmpty()
        val result: String = String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d, hasSizes=%b", this.maxWidth, this.maxHeight, this.minWidth, this.minHeight, hasSizes)
        return result
    }

}
