package yo.host.map;

import android.content.Context;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.zzf;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, under Robolectric (AppRun and the map host runs), for loading the maps module from the
 * Google Play services app: play-services-maps 18.0 loads its creator here (its class zzca), from
 * the app's code, which a Robolectric device has not got. This hands out the creator of
 * PlayServicesMaps, whose map fragments, maps, markers and tile overlays the library's own classes
 * then use. A run names it in @Config(shadows = ...) beside ShadowPlayServicesAvailability.
 */
@Implements(className = "com.google.android.gms.maps.internal.zzca", isInAndroidSdk = false)
public class ShadowMapsModule {
    @Implementation
    protected static zzf zza(Context context, MapsInitializer.Renderer renderer) {
        return PlayServicesMaps.INSTANCE.getCreator();
    }
}
