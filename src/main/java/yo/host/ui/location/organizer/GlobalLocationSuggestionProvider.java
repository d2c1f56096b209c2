package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import rs.lib.AppLog;
import rs.lib.DeviceProfile;

/**
 This class changes behaviour of the super class to be available only on non-TV devices.
 */
public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppLog.logDebugMessage("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTelevision);
        // On TV devices this returns null, so there are no suggestions. Elsewhere the inherited
        // server search runs.
        if (DeviceProfile.isTelevision) return null;
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
