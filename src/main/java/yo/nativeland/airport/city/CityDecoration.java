/*
 * A quad whose size is fixed by the constructor, plus an active flag and a separate height value;
 * neither setter resizes or redraws the quad.
 */
package yo.nativeland.airport.city;

import rs.lib.mp.pixi.Quad;

public final class CityDecoration extends Quad {
    private boolean active;
    private float height;

    /**
     * Both arguments go straight to setSize, so the second one fixes the quad's drawn height, not
     * the height field.
     */
    public CityDecoration(float distance, float distance2) {
        setSize(distance, distance2);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setHeight2(float height2) {
        this.height = height2;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final float getHeight2() {
        return this.height;
    }
}
