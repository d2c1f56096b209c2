/*
 * Holds a static init hook that takes a Context and runs no code.
 */
package yo.host.debug;

import android.content.Context;

public abstract class DebugHelper {
    public static void init(Context context) {
    }
}
