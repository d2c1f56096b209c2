package rs.core.service;

import rs.core.system.SystemInfo;
import rs.core.task.Task2;

/**
 * Key lookups, task creation and lookup by id, and activation of the fetched values.
 */
public interface Preferences {
    Task2 createTask(SystemInfo info);

    Task2 getTaskById(long id);

    long getLong3(String key);

    String getString3(String key);

    boolean getBoolean(String key);

    void setEnabled(boolean enabled);

    void activate();
}
