package yo.nativeland.shared.town.house.window;

import rs.core.FloatRange;

public abstract class WindowIntervals {
    /**
     * One shared range from 2000 to 60000, returned as is to every caller.
     */
    private static final FloatRange intervalRange = new FloatRange(2000.0f, 60000.0f);

    public static final FloatRange getIntervalRange() {
        return intervalRange;
    }
}
