/*
 * Builds an HSV box around a sampled color. update reads its int as a packed ARGB color, converts
 * it to HSV and derives min and max hue, saturation and value, each clamped to its valid range.
 * The constructor only sets scale fields from a sensitivity, so the min and max arrays exist only
 * after update has run.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Color;

import java.util.Arrays;

import rs.lib.AppLog;

public class HsvThresholds {
    private final float minSaturationLow = 0.07F;
    private final float minSaturationHigh = 0.2F;
    private final float maxSaturation = 0.85F;
    private final float minValue = 1.0F;
    private final float valueOffsetMin = 0.0F;
    private final float maxValue = 1.0F;
    private final float minHue = 0.0F;
    private final float maxHue = 360.0F;
    private final float hueOffset = 0.0F;
    private final float valueStep = 10.0F;
    private float[] minHsv;
    private float[] maxHsv;
    private float sensitivityScale;
    private float saturationBase;
    private float rangeScale;
    private float hueRange;

    public HsvThresholds(int sensitivity) {
        // Sensitivity is a percentage: 50 gives sensitivityScale 0.5 and rangeScale 0.25.
        this.sensitivityScale = (float) sensitivity / 100.0F;
        this.saturationBase = 50.0F;
        this.rangeScale = 0.0F + 0.5F * this.sensitivityScale;
        this.hueRange = 0.2F;
    }

    public float[] getMaxHsv() {
        return this.maxHsv;
    }

    public float[] getMinHsv() {
        return this.minHsv;
    }

    public void update(int sensitivity) {
        this.computeThresholds(sensitivity);
    }

    /**
     * Builds the HSV range around the given pixel color.
     */
    private void computeThresholds(int pixel) {

        float[] hsv = new float[3];
        Color.colorToHSV(pixel, hsv);
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        AppLog.logDebugMessage("pixel h=" + h + ", s=" + s + ", v=" + v);

        float hueRange, saturationRange;

        // Low-saturation colors get a wider hue window and a tighter saturation window. Below
        // 0.06, the hue window covers all hues and saturation starts at 0; for example, s=0.03
        // gives saturation 0 to 0.09.
        if (s < 0.2) {
            hueRange = 40f;
            saturationRange = 0.05f;
        } else {
            hueRange = 20f;
            saturationRange = 0.2f;
        }

        float minSaturation = Float.NaN;
        float maxSaturation = Float.NaN;

        if (s < 0.06) {
            hueRange = 360f;
            minSaturation = 0f;
            saturationRange = 0.06f;
        }

        if (Float.isNaN(minSaturation)) minSaturation = s - saturationRange;

        if (Float.isNaN(maxSaturation)) maxSaturation = s + saturationRange;

        minHsv = new float[3];
        // Worked case h=200, s=0.5, v=0.6 gives min [180, 0.3, 0.45] and max [220, 0.7, 0.75]. Hue
        // is clamped, not wrapped, so h=10 with range 20 gives [0, 30].
        minHsv[0] = Math.max(0f, h - hueRange);
        minHsv[1] = Math.max(0f, minSaturation);
        minHsv[2] = Math.max(0f, v - 0.15f);

        maxHsv = new float[3];
        maxHsv[0] = Math.min(360f, h + hueRange);
        maxHsv[1] = Math.min(1f, maxSaturation);
        maxHsv[2] = Math.min(1f, v + 0.15f);


        AppLog.logDebugMessage("myMinHsv=" + Arrays.toString(minHsv));
        AppLog.logDebugMessage("myMaxHsv=" + Arrays.toString(maxHsv));
    }
}
