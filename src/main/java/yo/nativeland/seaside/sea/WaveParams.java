/*
 * Holds one wave's origin, offset, radius, depth and label, all set at construction.
 */
package yo.nativeland.seaside.sea;

public final class WaveParams {
    public String label;
    public float originX;
    public float originY;
    public float offsetX;
    public float offsetY;
    private float depth;
    private float radius;

    /**
     * The order is radius before depth and label last, unlike the field order, so swapped
     * arguments still compile.
     */
    public WaveParams(float originX, float originY, float radius, float depth, float offsetX, float offsetY, String label) {
        this.originX = originX;
        this.originY = originY;
        this.radius = radius;
        this.depth = depth;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.label = label;
    }
}
