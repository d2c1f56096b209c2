/*
 * Factory interface whose one method builds an MpMap for a given Activity.
 */
package rs.lib.android.map;

import android.app.Activity;

import rs.lib.mp.map.MpMap;

public interface MapFactory {
    public MpMap createMap(Activity activity);
}
