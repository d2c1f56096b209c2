/*
 * Converts between dp, px and dimension resources using the display density, and sums float or int
 * varargs with optional negation.
 */
package rs.lib.android.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

public abstract class DimenUtil {
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Rounds the scaled value to the nearest int: 3 dp at density 1.5 gives 4.5, which rounds to
     * 5.
     */
    public static int dpToPxRounded(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Subtracts 0.5 before dividing, then rounds: 3 px at density 2 gives 2.5 / 2 = 1.25, which
     * becomes 1.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round((px - 0.5f) / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Truncates instead of rounding, unlike ResourcesUtil.getDimensionDp: 23 px at density 2 gives
     * 11.5, which becomes 11 here.
     */
    public static int dimenToDp(Context context, int dimenId) {
        return (int) (context.getResources().getDimension(dimenId) / context.getResources().getDisplayMetrics().density);
    }

    public static boolean isRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * negate flips the sign of each value; each partial sum is cut to int, so 0.6 + 0.6 gives 0.
     * Null gives 0.
     */
    public static int sumFloats(boolean negate, float... values) {
        if (values == null) {
            return 0;
        }
        int i = 0;
        for (float f : values) {
            if (negate) {
                f *= -1.0f;
            }
            i = (int) (i + f);
        }
        return i;
    }

    /**
     * negate flips the sign of each value; int overflow wraps silently; null gives 0.
     */
    public static int sumInts(boolean negate, int... values) {
        if (values == null) {
            return 0;
        }
        int i = 0;
        for (int value : values) {
            if (negate) {
                value *= -1;
            }
            i += value;
        }
        return i;
    }
}
