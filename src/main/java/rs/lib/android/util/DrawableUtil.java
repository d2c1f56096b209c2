package rs.lib.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class DrawableUtil {
    /**
     * i is a drawable resource id and i2 is a color int.
     */
    public static final Drawable getTintedDrawable(Context context, int i, int i2) {
        Drawable drawable = ContextCompat.getDrawable(context, i);
        return tintDrawable(drawable, i2);
    }

    public static final Drawable tintDrawable(Drawable drawable, int i) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        // mutate gives the wrapper its own state, so the tint does not reach other drawables from
        // the same resource.
        Drawable mutate = wrapped.mutate();
        DrawableCompat.setTint(mutate, i);
        Drawable.ConstantState constantState = mutate.getConstantState();
        // Returns a fresh drawable built from the tinted state, not the mutated wrapper.
        return constantState.newDrawable();
    }

    public static Drawable getTintedDrawableByColorRes(Context context, int i, int i2) {
        return getTintedDrawable(context, i, ContextCompat.getColor(context, i2));
    }
}
