/*
 * Holds the state of one weather load: the condition, whether data is present, whether an update
 * is running, a timestamp and an error.
 */
package yo.core.weather;

import rs.core.RsError;

public final class WeatherSnapshot {
    public String condition;
    public boolean hasData;
    public boolean isUpdating;
    public long timestamp;
    public RsError error;

    /**
     * Returns every field to its empty value: null references, false flags and a zero timestamp.
     */
    public final void reset() {
        this.condition = null;
        this.hasData = false;
        this.isUpdating = false;
        this.timestamp = 0L;
        this.error = null;
    }

    @Override
    public final Object clone() {
        WeatherSnapshot s = new WeatherSnapshot();
        s.condition = this.condition;
        s.hasData = this.hasData;
        s.isUpdating = this.isUpdating;
        s.timestamp = this.timestamp;
        s.error = this.error;
        return s;
    }
}
