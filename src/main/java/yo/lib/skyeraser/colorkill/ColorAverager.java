/*
 * Computes the mean color of a bitmap's first row and holds the HSV thresholds that ColorKiller
 * shares with it.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class ColorAverager {
    private static int[] channelSums = new int[4];
    private static int[] channelCounts = new int[4];
    private static HsvThresholds thresholds = new HsvThresholds(15);

    public static void setThresholds(HsvThresholds thresholds) {
        ColorAverager.thresholds = thresholds;
    }

    /**
     * Averages the colors of the bitmap's first row.
     */
    public static int averageColor(Bitmap bitmap) {
        boolean hasAlpha = bitmap.hasAlpha();
        int width = bitmap.getWidth();
        int[] row = new int[width];
        bitmap.getPixels(row, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);
        int r = 0;
        int g = 0;
        int b = 0;
        int a = 0;

        int defaultAlpha = 255;

        // Each channel is summed as an int, and each pixel adds at most 255, so even a very wide
        // row stays far below overflow.
        for (int i = 0; i < row.length; i++) {
            int pixel = row[i];
            r += pixel >> 16 & 255;
            g += pixel >> 8 & 255;
            b += pixel & 255;

            if (hasAlpha) {
                // The unsigned shift keeps alpha in 0..255 instead of sign-extending it.
                a += pixel >>> 24;
            }
        }

        // Integer division truncates: pixels 0xFF102030 and 0xFF304051 give blue (0x30+0x51)/2 =
        // 0x40. Without alpha, the result is fully opaque.
        return Color.argb(hasAlpha ? a / width : defaultAlpha, r / width, g / width, b / width);
    }

}
