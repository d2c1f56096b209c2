/*
 * Builds an Android WallpaperColors by passing the three colors straight to its constructor, in
 * primary, secondary, tertiary order.
 */
package yo.lib.mp.gl.landscape.core;

import android.app.WallpaperColors;
import android.graphics.Color;

public abstract class WallpaperColorsFactory {
    public static WallpaperColors createWallpaperColors(Color primeColor, Color secondaryColor, Color tertiaryColor) {
        return new WallpaperColors(primeColor, secondaryColor, tertiaryColor);
    }
}
