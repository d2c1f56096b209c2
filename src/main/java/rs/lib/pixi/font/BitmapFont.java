/*
 * Glyph that owns an Android Bitmap and frees it in release().
 */
package rs.lib.pixi.font;

import android.graphics.Bitmap;

import rs.lib.mp.pixi.font.Glyph;

/**
 * Stores font bitmap.
 */
public final class BitmapFont extends Glyph {
    
    public Bitmap bitmap;

    public BitmapFont(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void release() {
        // Recycles the bitmap if present and clears the texture; the bitmap field itself stays
        // set.
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.texture = null;
    }
}
