/*
 * Event reporting an ad load result; errorCode stays -1 unless assigned.
 */
package rs.lib.mp.ad;

import rs.core.event.Event;

public final class AdLoadEvent extends Event {
    public int errorCode = -1;

    public AdLoadEvent() {
        super("AdLoadEvent");
    }
}
