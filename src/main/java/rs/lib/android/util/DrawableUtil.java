/*
 * Builds tinted copies of drawables, either from a drawable resource with a color int or with the
 * color resolved from a color resource first.
 */
package rs.lib.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class DrawableUtil {
    public static final Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        return tintDrawable(drawable, color);
    }

    public static final Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        // Mutating after wrapping gives this drawable its own state, so setting the tint does not
        // change other drawables loaded from the same resource.
        Drawable mutate = wrapped.mutate();
        DrawableCompat.setTint(mutate, color);
        Drawable.ConstantState constantState = mutate.getConstantState();
        // The result is a new drawable created from the tinted state, not the mutated instance
        // itself.
        return constantState.newDrawable();
    }

    public static Drawable getTintedDrawableByColorRes(Context context, int drawableId, int colorId) {
        return getTintedDrawable(context, drawableId, ContextCompat.getColor(context, colorId));
    }
}
