/*
 * Computes the background color and opacity for a forecast cell from its style, all in one call to
 * resolveColor. The opacity starts from style.textSize. It is then moved by about 0.2, up for dark
 * themes or down for light ones, depending on the solid flag. A custom theme counts as dark when
 * its background is dim. For solid styles with a high textSize, the color itself is lightened in
 * HSV space. Results go into one static ColorValue and one static HSV buffer, so each call
 * overwrites what the previous call returned.
 */
package yo.widget.forecast.view.utils;

import android.graphics.Color;

import yo.widget.WidgetSettings;
import yo.widget.forecast.view.ForecastCellStyle;

public abstract class WidgetColors {
    private static float[] helperHsv = new float[3];
    private static ColorValue helperColor = new ColorValue();

    /**
     * Resolves the color and alpha for the given cell style. The returned value is shared between calls.
     */
    public static ColorValue resolveColor(ForecastCellStyle style, boolean solid) {
        helperColor.color = style.backgroundColor;
        float dz = 0.19999999f;
        boolean isDarkTheme = style.isDark;

        if (style.theme == WidgetSettings.ThemeMode.THEME_CUSTOM) {
            float[] hsv = helperHsv;
            Color.colorToHSV(helperColor.color, hsv);
            // A value below 0.5 forces dark. A bright custom color keeps the style's own isDark
            // flag; it is never switched to light here.
            if (hsv[2] < 0.5f) {
                isDarkTheme = true;
            }
        }

        // build the baseline alpha
        if (isDarkTheme) {
            float lighterAlpha = Math.min(style.textSize + dz, 1f);
            if (!solid) {
                helperColor.alpha = lighterAlpha;
            } else {
                helperColor.alpha = style.textSize;
            }
        } else {
            float darkerAlpha = Math.max(style.textSize - dz, 0f);
            // When textSize is at or below the 0.2 step, a non-solid light cell is raised to that
            // step instead of kept. For example, 0.1 becomes about 0.2, while 0.5 stays 0.5.
            boolean solidify = style.textSize <= dz;
            if (!solid) {
                helperColor.alpha = solidify ? dz : style.textSize;
            } else {
                helperColor.alpha = darkerAlpha;
            }
        }

        boolean transparentBackground = style.textSize >= 0.8f;
        if (transparentBackground && isDarkTheme && solid) {
            int col = style.backgroundColor;
            float[] hsv = helperHsv;
            Color.colorToHSV(col, hsv);
            float v = 1 - style.textSize;
            // t grows from about 0 at textSize 0.8 to 1 at textSize 1.0. For 1.0, dk is 0.15, so
            // brightness rises by 0.15 (capped at 1) and saturation drops by 0.15 (floored at 0).
            float t = (dz - v) / dz;
            float dk = t * 0.15f;
            hsv[2] += dk;
            hsv[1] = Math.max(0f, hsv[1] - dk); // lower the saturation a bit to make it more like white
            hsv[2] = Math.min(1f, hsv[2]);
            helperColor.color = Color.HSVToColor(hsv);
        }
        if (transparentBackground && !isDarkTheme && solid) {
            int col = style.backgroundColor;
            float[] hsv = helperHsv;
            Color.colorToHSV(col, hsv);
            float v = 1 - style.textSize;
            // For textSize 0.9, v is 0.1 and t is 0.5. Saturation then loses a sixth of its value,
            // and brightness moves halfway towards 1.
            float t = (dz - v) / dz;
            // move the color towards white: less saturation, more brightness
            float saturation = hsv[1];
            hsv[1] = saturation - saturation / 3f * t;
            float brightness = hsv[2];
            hsv[2] = brightness + (1f - brightness) * t;
            helperColor.color = Color.HSVToColor(hsv);
        }

        return helperColor;
    }

    public static class ColorValue {
        public int color;
        public float alpha = 1;

        @Override
        public String toString() {
            return String.format("col=%d,alpha=%f", color, alpha);
        }
    }
}
