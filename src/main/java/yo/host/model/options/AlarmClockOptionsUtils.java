/*
 * Converts booleans to and from ints, writing 1 or 0 and treating any nonzero int as true. Logging
 * under the AlarmClockOptions tag happens only in debug builds.
 */
package yo.host.model.options;

import rs.core.MpLoggerKt;
import rs.core.CoreConfig;

public abstract class AlarmClockOptionsUtils {
    public static final boolean toBoolean(int value) {
        return value != 0;
    }

    public static final int toInt(boolean value) {
        return value ? 1 : 0;
    }

    public static final void log(String message) {
        if (CoreConfig.isDebug) {
            MpLoggerKt.log("AlarmClockOptions", message);
        }
    }
}
