/*
 * Erases a picked color region from a bitmap through native HSV code. killAt passes the source,
 * the target and the touched pixel to processHsv, which writes into target; an optional mask is
 * then cut out of target. setSource and setTarget come first, and killAt reports false until a
 * source exists. The constructor sends threshold values to the native side, and setSensitivity
 * rebuilds the HSV range and shares it with ColorAverager.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ColorKiller {
    public static final int[] defaultThresholds = new int[]{40, 10, 10};
    private static final String tag = ColorKiller.class.getCanonicalName();

    static {
        // Loaded at class initialization so that the native methods below resolve.
        System.loadLibrary("hsv");
    }

    private final int channel;
    private Bitmap source;
    private Bitmap target;
    private Bitmap mask;
    private float hueThreshold = 70.0F;
    private float saturationThreshold = 0.15F;
    private float valueThreshold = 70.0F;
    private int sensitivity = 50;
    /**
     * Created with sensitivity 50; its min and max arrays stay null until setSensitivity calls
     * update.
     */
    private HsvThresholds hsvThresholds = new HsvThresholds(this.sensitivity);

    public ColorKiller(int channel) {
        this.channel = channel;
        this.refreshThresholds();
    }

    private native void processHsv(Bitmap source, Bitmap target, Bitmap mask, int row, int column, int channel);

    private native void updateHSVThresholds(float minHue, float maxHue, float minSaturation, float maxSaturation, float minValue, float maxValue);

    private native void updateThresholdValues(float hueThreshold, float saturationThreshold, float valueThreshold);

    private void refreshThresholds() {
        this.updateThresholdValues(this.getHueThreshold(), this.getSaturationThreshold(), this.getValueThreshold());
    }

    public boolean killAt(float x, float y) {
        if (source == null)
            return false;

        int height = this.source.getHeight();
        int width = this.source.getWidth();
        // Casting truncates toward zero, so x = -0.5 becomes column 0 and passes the bounds check,
        // while x = -1.0 gives -1 and is rejected.
        int row = (int) y;
        int column = (int) x;
        if (row >= 0 && row < height && column >= 0 && column < width) {
            this.processHsv(this.source, this.target, null, row, column, this.channel);
            if (this.mask != null) {
                // A Canvas needs a mutable target bitmap; DST_OUT clears target wherever the mask
                // is opaque.
                Canvas canvas = new Canvas(this.target);
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(this.mask, 0.0F, 0.0F, paint);
            }

            return true;
        } else {
            return false;
        }
    }

    public float getHueThreshold() {
        return this.hueThreshold;
    }

    public float getSaturationThreshold() {
        return this.saturationThreshold;
    }

    public float getValueThreshold() {
        return this.valueThreshold;
    }

    public void recycleMask() {
        if (this.mask != null) {
            this.mask.recycle();
            this.mask = null;
        }
    }

    public void setTarget(Bitmap target) {
        this.target = target;
    }

    public void setSource(Bitmap source) {
        this.source = source;
    }

    public void setSensitivity(int sensitivity) {
        HsvThresholds hsvThresholds = this.hsvThresholds;
        hsvThresholds.update(sensitivity);
        ColorAverager.setThresholds(hsvThresholds);
        this.updateHSVThresholds(hsvThresholds.getMinHsv()[0], hsvThresholds.getMaxHsv()[0], hsvThresholds.getMinHsv()[1], hsvThresholds.getMaxHsv()[1], hsvThresholds.getMinHsv()[2], hsvThresholds.getMaxHsv()[2]);
    }
}
