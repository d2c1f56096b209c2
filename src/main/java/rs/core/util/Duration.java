/*
 * Wraps a millisecond count and reports whole hours or minutes by dividing it by TimeUtil.HOUR or
 * TimeUtil.MINUTE; integer division drops any remainder.
 */
package rs.core.util;

import rs.core.time.TimeUtil;

public final class Duration {
    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    public final long getHours() {
        return this.millis / TimeUtil.HOUR;
    }

    public final long getMinutes() {
        return this.millis / TimeUtil.MINUTE;
    }
}
