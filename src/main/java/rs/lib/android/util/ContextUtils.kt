package rs.lib.android.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

object ContextUtils {
    /** A screen at least 600 dp wide on its shorter side. */
    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /** The window draws behind the system bars (EdgeToEdgeUtil.isEnabled). */
    @JvmStatic
    fun isEdgeToEdgeEnabled(context: Context): Boolean = EdgeToEdgeUtil.isEnabled(context)

    /** Windows may draw behind the system bars and colour them (API 21). */
    @JvmStatic
    fun hasFullscreenSupport(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    @JvmStatic
    fun isDarkMode(context: Context): Boolean = ConfigUtil.isNightMode(context.resources.configuration)

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    /** The drawable drawn at its own size; null when there is none. */
    @JvmStatic
    fun loadBitmap(context: Context, id: Int): Bitmap? = getDrawable(context, id)?.toBitmap()

    /**
     * The colours of up to four attributes of a theme, in the order top, right, bottom, left; an
     * attribute the theme lacks gives 0.
     */
    @JvmStatic
    fun resolveThemeAttributes(context: Context, themeRes: Int, attrs: IntArray): Bounds {
        val a = context.obtainStyledAttributes(themeRes, attrs)
        val b = Bounds()
        try {
            if (attrs.isNotEmpty()) b.top = a.getColor(0, 0)
            if (attrs.size > 1) b.right = a.getColor(1, 0)
            if (attrs.size > 2) b.bottom = a.getColor(2, 0)
            if (attrs.size > 3) b.left = a.getColor(3, 0)
        } finally {
            a.recycle()
        }
        return b
    }

    @JvmStatic
    fun obtainThemeColors(context: Context, themeRes: Int, attrs: IntArray): Bounds = resolveThemeAttributes(context, themeRes, attrs)
}

object ConfigUtil {
    @JvmStatic
    fun isNightMode(config: Configuration): Boolean =
        config.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

object DpConverter {
    @JvmStatic
    fun toPx(dp: Int, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)
}
