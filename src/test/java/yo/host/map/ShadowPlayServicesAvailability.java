package yo.host.map;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, under Robolectric (AppRun and the map host runs), for the Google Play services app that
 * a phone has installed: the library's availability check finds no such app on a Robolectric device
 * and answers "missing". A screen's check (a map asks with its activity) is answered SUCCESS, so
 * GoogleApiAvailability reports the services available there and the maps module they serve is
 * ShadowMapsModule's. A check with the application's context keeps the device's "missing": there
 * the app would go on to its Firebase project (the install id), which this build has not got.
 * A run names it in @Config(shadows = ...).
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServicesAvailability {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return context instanceof Activity ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
