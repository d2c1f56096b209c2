/*
 * Both scales grow linearly with the argument and equal 1 at 12; at 20, width gives 1.16 and
 * height 1.4.
 */
package yo.nativeland.shared.town.man;

public final class ManScale {
    public static final ManScale instance = new ManScale();

    private ManScale() {
    }

    public final float computeWidthScale(float hour) {
        return 1 + ((hour - 12) * 0.16f) / 8;
    }

    public final float computeHeightScale(float hour) {
        return 1 + ((hour - 12) * 0.4f) / 8;
    }
}
