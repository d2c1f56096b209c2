/*
 * Holds a start and an end time and tests whether a value lies between them, inclusive at both
 * ends, through TimeUtil.compare.
 */
package rs.core.time;

import rs.core.MpLoggerKt;

public final class DateRange {
    public long end;
    public long start;

    public DateRange(long start, long end) {
        // Bad input is only logged as severe; the object is still built from the given values, so
        // a zero or reversed range survives and contains then matches nothing.
        if (start == 0L || end == 0L) {
            MpLoggerKt.severe("DateRange(), parameters are missing");
        }

        if (start > end) {
            MpLoggerKt.severe("DateRange(), \"start\" is more than \"end\"");
        }

        this.start = start;
        this.end = end;
    }

    public final boolean contains(long value) {
        return TimeUtil.compare(value, this.start) >= 0L && TimeUtil.compare(value, this.end) <= 0L;
    }

    @Override
    public String toString() {
        return TimeUtil.formatDate(this.start) + " - " + TimeUtil.formatDate(this.end);
    }
}
