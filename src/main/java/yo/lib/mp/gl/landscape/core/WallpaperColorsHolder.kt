/*
 * Holds the current WallpaperColors and fires colorsChangedEvent with the new value only when it
 * differs from the old one by equals. Colours come either from texture params or from the three
 * colours of an MpColors.
 */
package yo.lib.mp.gl.landscape.core

import android.app.WallpaperColors
import android.graphics.Color
import android.os.Build
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.TextureParams

class WallpaperColorsHolder {
    var wallpaperColors: WallpaperColors? = null
        set(colors) {
            // Setting an equal value fires nothing, so listeners see only real changes.
            if (field == colors) return
            field = colors
            colorsChangedEvent.fire(colors)
        }

    private val colorsChangedEvent = FunctionSignal<WallpaperColors?>()

    fun getColorsChangedEvent() = colorsChangedEvent

    fun updateFromTexture(textureExtra: TextureParams) {
        val colors = textureExtra.getColors()
        wallpaperColors = colors
    }

    fun updateFromMpColors(mpColors: MpColors) {
        // The WallpaperColors constructor needs API 27 (O_MR1); on older systems the call leaves
        // the colours unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return

        val wallpaperColorsLocal = WallpaperColors(
            Color.valueOf(mpColors.color1),
            Color.valueOf(mpColors.color2),
            Color.valueOf(mpColors.color3)
        )
        wallpaperColors = wallpaperColorsLocal
    }
}
