/*
 * Holds one shared instance that computes six fixed timestamps once, when the class loads, through
 * TimeUtil.toTimestamp. Getters expose the June 1, December 12, January 10 and January 15 values,
 * so every caller reads the same precomputed longs.
 */
package yo.lib.mp.gl.landscape.context.monitor;

import rs.core.time.TimeUtil;

public final class MonitorDates {
    /**
     * Built before the timestamp fields below, which is harmless because the private, empty
     * constructor reads none of them.
     */
    public static final MonitorDates INSTANCE = new MonitorDates();
    // Trailing arguments are the Kotlin default-argument mask and marker
    private static final long dec12_2009 = TimeUtil.toTimestamp(2009, 12, 12, 0, 0, 0, 56, null);
    private static final long dec26_2009 = TimeUtil.toTimestamp(2009, 12, 26, 0, 0, 0, 56, null);
    private static final long dec29_2009 = TimeUtil.toTimestamp(2009, 12, 29, 0, 0, 0, 56, null);
    private static final long jan10_2010 = TimeUtil.toTimestamp(2010, 1, 10, 0, 0, 0, 56, null);
    private static final long jan15_2010 = TimeUtil.toTimestamp(2010, 1, 15, 0, 0, 0, 56, null);
    private static final long jun1_2009 = TimeUtil.toTimestamp(2009, 6, 1, 0, 0, 0, 56, null);

    private MonitorDates() {
    }

    /**
     * Each getter returns the stored long with no further work, so repeated calls cost nothing and
     * always give the same value.
     */
    public final long getJun1Date() {
        return jun1_2009;
    }

    public final long getDec12Date() {
        return dec12_2009;
    }

    public final long getJan15Date() {
        return jan15_2010;
    }

    public final long getJan10Date() {
        return jan10_2010;
    }
}
