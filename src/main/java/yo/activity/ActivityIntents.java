/*
 * Builds intents that open MainActivity; the location variant adds three string extras, keyed
 * locationId, date and time, to the default intent.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityIntents {

  /**
   * Default application intent.
   */
  public static Intent createMainIntent(Context context) {
    return new Intent(context, MainActivity.class);
  }

  public static Intent createLocationIntent(Context context, String itemId, String dirPath, String description) {
    // Starting from the default intent keeps MainActivity as the target.
    Intent intent = createMainIntent(context);
    intent.putExtra("locationId", itemId);
    intent.putExtra("date", dirPath);
    intent.putExtra("time", description);
    return intent;
  }
}
