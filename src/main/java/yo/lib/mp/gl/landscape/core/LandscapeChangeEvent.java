/*
 * Event of type "landscape-change" with from and to landscapes; both stay null until a caller
 * fills them.
 */
package yo.lib.mp.gl.landscape.core;

import rs.core.event.Event;

public final class LandscapeChangeEvent extends Event {
    public Landscape from;
    public Landscape to;

    public LandscapeChangeEvent() {
        super("landscape-change");
    }
}
