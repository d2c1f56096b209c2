/*
 * Abstract handler with an intent callback that returns a boolean and an update callback.
 */
package yo.widget.clock;

import android.content.Intent;

public abstract class ClockWidgetHandler {
  public abstract boolean onIntent(Intent intent);

  public abstract void onUpdate();
}
