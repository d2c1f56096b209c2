/*
 * Base for ad controllers that gives each instance its own event signal, created with false, plus
 * an active flag.
 */
package rs.lib.mp.ad;

import rs.core.event.FunctionSignal;

public abstract class BaseAd implements AdController {
    private FunctionSignal eventDispatcher = new FunctionSignal(false);
    /**
     * Starts false; only setActive changes it.
     */
    private boolean active;

    @Override
    public FunctionSignal getEvents() {
        return this.eventDispatcher;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
