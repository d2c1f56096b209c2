package yo.lib.mp.gl.landscape.parts.horse;

import rs.lib.mp.gl.actor.Actor;

/**
 * A new instance starts enabled and not reversed, with y 0, leftBorder 0 and rightBorder 500.
 */
public final class HorseState {
    public boolean enabled = true;
    public float y;
    public float leftBorder;
    public float rightBorder = 500.0F;
    public boolean reversed;

    public final Actor getActor() {
        return null;
    }
}
