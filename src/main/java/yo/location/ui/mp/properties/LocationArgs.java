/*
 * Turns an argument Bundle into LocationParams for the location properties screen.
 */
package yo.location.ui.mp.properties;

import android.os.Bundle;

import yo.location.ui.mp.properties.viewmodel.LocationParams;

public abstract class LocationArgs {

  public static final LocationParams fromBundle(Bundle bundle) {
    return parseBundle(bundle);
  }

  private static final LocationParams parseBundle(Bundle bundle) {
    // The location id is required, and a missing or null value throws. A missing home flag
    // defaults to false.
    String value = bundle.getString("extra_location_id");
    if (value != null) {
      boolean isHome = bundle.getBoolean("extra_is_home", false);
      return new LocationParams(value, isHome);
    } else {
      throw new IllegalStateException("Required value was null.");
    }
  }
}
