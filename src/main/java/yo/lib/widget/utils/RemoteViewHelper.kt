package yo.lib.widget.utils

import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewHelper {
    @JvmStatic
    fun setBackgroundColor(rv: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(rv, viewId, "setBackgroundColor", color)
    }

    /**
     * This is alternative to RemoteViews.setInt(int viewId, String methodName, int value) with "setColorFilter"
     */
    @JvmStatic
    fun setColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(rv, viewId, "setColorFilter", color)
    }

    /**
     * Sets alpha of the color filter to 0xff (opaque)
     */
    @JvmStatic
    fun setOpaqueColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        // -0x1000000 is 0xFF000000; OR-ing forces the alpha byte to 0xff, e.g. 0x336699 becomes
        // 0xFF336699.
        setIntProperty(rv, viewId, "setColorFilter", -0x1000000 or color)
    }

    /**
     * Sets horizontal margin.
     */
    @JvmStatic
    fun setLayoutMargin(remoteViews: RemoteViews, viewId: Int, margin: Float) {
        // The margin is in raw pixels and both sides get the same value. setViewLayoutMargin needs
        // API level 31.
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
    }

    /**
     * This is alternative to RemoteViews.setInt(int viewId, String methodName, int value) with "setImageAlpha"
     */
    @JvmStatic
    fun setImageAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
        rv.setInt(viewId, "setImageAlpha", alpha)
    }

    /**
     * Adds int property to RemoteViews
     */
    @JvmStatic
    private fun setIntProperty(views: RemoteViews, viewId: Int, propertyName: String, value: Int) {
        views.setInt(viewId, propertyName, value)
    }

    /**
     * Sets text size to RemoteViews
     */
    @JvmStatic
    fun setTextSizePx(rv: RemoteViews, viewId: Int, size: Int) {
        // Size is in raw pixels and is not scaled by screen density.
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    /**
     * Sets text size to RemoteViews
     */
    @JvmStatic
    fun setTextSizeDip(rv: RemoteViews, viewId: Int, size: Int) {
        // Size is in dp, so it is scaled by screen density.
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    /**
     * Hides or shows view
     */
    @JvmStatic
    fun setVisibleOrGone(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // GONE also frees the view's space in the layout.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * Hides or shows view
     */
    @JvmStatic
    fun setVisibleOrInvisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // INVISIBLE keeps the view's space, so the layout does not shift.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.INVISIBLE)
    }
}
