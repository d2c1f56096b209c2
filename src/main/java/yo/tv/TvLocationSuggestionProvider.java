/*
 * Limits the location suggestion provider to television devices. Other devices get a null cursor,
 * and on TV the parent query runs unchanged.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import rs.lib.AppLog;
import rs.lib.DeviceProfile;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppLog.logDebugMessage("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTelevision);
        // Checked on every query, so the result follows the device profile flag as it stands at
        // query time.
        if (!DeviceProfile.isTelevision) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
