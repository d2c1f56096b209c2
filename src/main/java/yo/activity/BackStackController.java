package yo.activity;

import rs.core.android.AndroidUtil;
import rs.core.event.Event;
import rs.core.event.EventListener;
import rs.core.event.ObjectEventListener;
import rs.core.util.ThreadChecker;
import rs.lib.AppLog;

import yo.app.AndroidWindow;
import yo.core.location.LocationManager2;
import yo.host.HostApp;

/**
 * Keeps a stack of selected locations; popping an entry switches the model back to that entry's
 * location.
 */
public class BackStackController {

    /**
     * Any landscape organizer event from the host empties the whole stack.
     */
    private final EventListener resetListener = new EventListener() {
        @Override
        public void onEvent() {
            backStack.clear();
        }
    };

    private ObjectEventListener popListener = new ObjectEventListener() {
        public void handlePop(Event event) {
            BackStack.ItemPoppedEvent e = (BackStack.ItemPoppedEvent) event;
            BackStack.Item item = e.item;
            // Only location items or a null item switch the location; any other item type is
            // ignored.
            if (item instanceof BackStack.LocationItem || item == null) {
                String locationId = rootLocationId;
                BackStack.Item topItem = e.item;
                // A null item, or an item with a null id, falls back to rootLocationId.
                if (topItem != null) {
                    locationId = ((BackStack.LocationItem) topItem).locationId;
                    if (locationId == null) {
                        locationId = rootLocationId;
                    }
                }

                AppLog.logTagged("YoBackStackController", "onBackStackPop: switching location to " + locationId);

				LocationManager2 locationManager = HostApp.INSTANCE.getModel().getLocationManager();
				// The selection is applied before the landscape refreshes, so updateLandscape sees
				// the new location.
				locationManager.selectLocation(locationId, true);
				locationManager.apply();
                host.updateLandscape(true);
            }
        }

        @Override
        public void onEvent(Object o) {
            handlePop((Event) o);
        }
    };
    private String rootLocationId;
    private BackStack backStack;
    private AndroidWindow host;

    public BackStackController(AndroidWindow host) {
        backStack = new BackStack();
        // The root starts as "#home" until changeRootLocation replaces it.
        rootLocationId = "#home";
        this.host = host;
        backStack.onItemPopped.add(popListener);
        this.host.landscapeOrganizerEvent.add(resetListener);
    }

    /**
     * Saves the selected location on the back stack. HOME location is not allowed here.
     * Does nothing if the location is already on top of the back stack,
     * or if skipIfEmpty is set and the back stack is empty.
     */
    public void selectLocation(String locationId, boolean skipIfEmpty) {

        AppLog.logTagged("YoBackStackController", "onLocationSelect: " + locationId);
        ThreadChecker.check();
        AndroidUtil.assertNotNull(locationId, "locationId can't be null");
        AndroidUtil.assertTrue(!"#home".equals(locationId), "Home not allowed here");

        // peek gives null on an empty stack, which the skipIfEmpty check relies on.
        BackStack.Item currentItem = backStack.peek();
        if (skipIfEmpty && currentItem == null) {
            AppLog.logTagged("YoBackStackController", "onLocationSelect: skipping");
            return;
        }

        BackStack.Item newItem = new BackStack.LocationItem(locationId);
        // An item equal to the top is not pushed, so selecting the same location twice adds only
        // one entry.
        if (newItem.equals(currentItem)) {
            AppLog.logTagged("YoBackStackController", "onLocationSelect: skipping");
            return;
        }

        backStack.push(newItem);
    }

    /**
     * A location chosen in the search: home is the root of the stack and is not pushed; any other
     * location is.
     */
    public void onLocationSelected(String locationId, boolean isHome) {
        if (isHome) return;
        selectLocation(locationId, false);
    }

    public void changeRootLocation(String locationId) {
        AppLog.logTagged("YoBackStackController", "changeRootLocation: " + locationId);
        ThreadChecker.check();
        AndroidUtil.assertNotNull(locationId, "location id can not be null");
        // The root is updated first, so later pops with no location fall back to the new root.
        rootLocationId = locationId;
        // drop the current location item when the root location changes
        if (!backStack.isEmpty() && backStack.peek() instanceof BackStack.LocationItem && locationId.equals(((BackStack.LocationItem) backStack.peek()).locationId))
            backStack.removeBottom();
    }

    /**
     * Pops the top entry, which switches back to the location below it; false when the stack was
     * empty.
     */
    public boolean goBack() {
        ThreadChecker.check();
        return backStack.pop();
    }


    /**
     * After dispose, backStack and host are null, so no other method may be called.
     */
    public void dispose() {
        backStack.onItemPopped.remove(popListener);
        if (host != null) {
            host.landscapeOrganizerEvent.remove(resetListener);
        }
        host = null;
        backStack = null;
    }
}
