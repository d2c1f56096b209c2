/*
 * Reports whether an error is the platform's ForegroundServiceStartNotAllowedException; any other
 * object, including null, gives false.
 */
package yo.host.service;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundServiceUtils {
    public static boolean isForegroundStartNotAllowed(Object error) {
        return error instanceof ForegroundServiceStartNotAllowedException;
    }
}
