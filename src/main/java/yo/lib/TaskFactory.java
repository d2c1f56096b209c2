package yo.lib;

import kotlinx.coroutines.U;

public abstract class TaskFactory {

    /**
     * Subclasses supply the task that is created for the given name.
     */
    public abstract U createTask(String taskName);
}
