/*
 * Base for landscape events; its constructor passes null to the Event constructor.
 */
package yo.lib.mp.gl.landscape.core;

import rs.core.event.Event;

public abstract class AbstractLandscapeEvent extends Event {
    protected AbstractLandscapeEvent() {
        super(null);
    }
}
