/*
 * Static helpers that read screen dimensions from a Context, either in raw pixels or in
 * density-independent units.
 */
package rs.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Some utils for retrieving screen properties from android.content.Context
 */
public abstract class ScreenUtils {
    
    /**
     * Returns the real screen size in pixels.
     */
    public static int[] getRealScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        Point size = new Point();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        // getRealSize gives the full display size without subtracting system decorations, returned
        // as {x, y}.
        display.getRealSize(size);
        return new int[]{size.x, size.y};
    }


    /**
     * Divides each pixel side by density and truncates the smaller; e.g. 1080x1920 at density 3.0
     * gives 360.
     */
    public static int getShortestSideDp(Context context) {
        Resources r = context.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        return (int) Math.min(
                m.heightPixels /m.density,
                m.widthPixels / m.density
        );
    }

    /**
     * A shortest side of 600 dp or more counts as a tablet, so the 360 dp example does not.
     */
    public static boolean isTablet(Context context){
        return getShortestSideDp(context) >= 600;
    }

}
