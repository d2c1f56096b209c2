/*
 * Identifies a map tile by x, y and zoom, with value equality so it can act as a hash key.
 */
package rs.weather.radar.tile;

public final class TileKey {
    private int tileX;
    private int tileY;
    private int zoom;

    public TileKey(int tileX, int tileY, int zoom) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    public final int getZoom() {
        return zoom;
    }

    @Override
    public boolean equals(Object obj) {

        // Equal only when all three fields match; null or other types give false.
        return this == obj
                || ((obj instanceof TileKey))
                && this.tileX == ((TileKey)obj).tileX
                && this.tileY == ((TileKey)obj).tileY
                && this.zoom == ((TileKey)obj).zoom;
    }

    @Override
    public int hashCode() {
        // Sums the fields, so equal keys share a hash; different keys can too, e.g. (1,2,3) and
        // (3,2,1) both give 6.
        return this.tileX + this.tileY + this.zoom;
    }

    @Override
    public String toString() {
        return "x=" + this.tileX + ", y=" + this.tileY + ", zoom=" + this.zoom;
    }
}
