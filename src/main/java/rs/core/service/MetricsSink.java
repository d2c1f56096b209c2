/*
 * Declares a sink that takes log lines, throwables and key-value pairs of five types, together
 * with a flush call.
 */
package rs.core.service;

public interface MetricsSink {
    void flush();

    void log(String message);

    void logException(Throwable throwable);

    void putBoolean(String key, boolean value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);
}
