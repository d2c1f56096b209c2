package rs.lib.mp.color;

/** Hue, saturation and lightness, each in 0..1. */
public class HslColor {
    /** Writes the HSL of the 0xRRGGBB color into out. */
    public static void applyColor(int color, HslColor out) {
        HslUtil.rgbToHsl(color, out);
    }

    private float hue;
    private float saturation;
    private float lightness;

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getLightness() {
        return lightness;
    }

    public void setLightness(float lightness) {
        this.lightness = lightness;
    }
}
