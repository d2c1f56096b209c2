/*
 * Process-wide signal that storage listeners subscribe to via getOnMajorChange;
 * dispatchMajorChange fires it.
 */
package yo.lib.mp.model.landscape.author;

import rs.core.event.FunctionSignal;

/**
 * Used to notify of landscape storage changes.
 */
public final class LandscapeStorageNotifier {
    public static final LandscapeStorageNotifier INSTANCE = new LandscapeStorageNotifier();

    private static final FunctionSignal onMajorChange;

    private LandscapeStorageNotifier() {
    }

    public final void dispatchMajorChange() {
        // Fires with a null payload, so listeners learn only that a major change happened.
        onMajorChange.fire(null);
    }

    public final FunctionSignal getOnMajorChange() {
        return onMajorChange;
    }

    static {
        onMajorChange = new FunctionSignal(false);
    }


}
