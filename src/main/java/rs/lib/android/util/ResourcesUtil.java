/*
 * Converts a dimension resource to dp with rounding: 23 px at density 2 gives 11.5, which rounds
 * to 12.
 */
package rs.lib.android.util;

import android.content.res.Resources;

public abstract class ResourcesUtil {
    public static int getDimensionDp(Resources resources, int dimenId) {
        return Math.round(resources.getDimension(dimenId) / resources.getDisplayMetrics().density);
    }
}
