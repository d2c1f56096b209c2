/*
 * Abstract factory that creates a coroutine Deferred task from a task name.
 */
package yo.lib;

import kotlinx.coroutines.Deferred;

public abstract class TaskFactory {

    public abstract Deferred<Object> createTask(String taskName);
}
