package rs.lib.mp.pixi;

import android.app.WallpaperColors;

/** What a texture's loading found out about its bitmap: the wallpaper colors, where extracted. */
public final class TextureParams {
    private WallpaperColors colors;

    public WallpaperColors getColors() {
        return colors;
    }

    public void setColors(WallpaperColors colors) {
        this.colors = colors;
    }
}
