package rs.lib.android.map;

import android.app.Activity;

import rs.lib.mp.map.MapController;

public interface MapFactory {
    /**
     * Builds a map controller for the given activity.
     */
    public MapController createMap(Activity activity);
}
