/*
 * Pair of floats fixed in the constructor; the constructor does not check that min is at most max.
 */
package yo.lib.mp.gl.landscape.sky.clouds.cumulus;

public final class CumulusRange {
    public final float getMax() {
        return this.max;
    }

    public final float getMin() {
        return this.min;
    }

    private final float min;
    private final float max;

    public CumulusRange(float min, float max) {
        this.min = min;
        this.max = max;
    }
}
