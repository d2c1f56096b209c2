/*
 * Maps a theme id to notification colours given as ARGB ints. "day" and "night" set all three
 * colours. On Android 12 and later, and for any unknown id, only colorPrimary is set to 0, and the
 * secondary and tertiary colours stay null.
 */
package yo.notification

import android.graphics.Color
import android.os.Build

class NotificationTheme {
    @JvmField
    val themeId: String

    /**
     * Instances come only from of, which fills in the colours after construction.
     */
    private constructor(themeId: String) {
        this.themeId = themeId
    }

    @JvmField
    var colorPrimary: Int? = null
    @JvmField
    var colorSecondary: Int? = null
    @JvmField
    var colorTertiary: Int? = null

    companion object {
        @JvmStatic
        fun of(inThemeId: String): NotificationTheme {
            // The theme keeps the requested id even when the colours are forced to the default
            // set.
            val theme = NotificationTheme(inThemeId)
            var themeId = inThemeId
            //Android 12 and later always use the default theme
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                themeId = "default"
            }
            when (themeId) {
                "day" -> {
                    theme.colorPrimary = Color.WHITE
                    theme.colorSecondary = -0x22000000
                    theme.colorTertiary = -0x76000000
                }

                "night" -> {
                    theme.colorPrimary = Color.BLACK
                    theme.colorSecondary = Color.WHITE
                    theme.colorTertiary = -0x4c000001
                }

                "default" -> theme.colorPrimary = 0
                else -> theme.colorPrimary = 0
            }
            return theme
        }
    }
}
