/*
 * Binds every subclass, as a CoroutineTask, to App.getTaskDispatcher() and requires it to
 * implement compute.
 */
package rs.core.task;

import rs.core.App;

public abstract class BaseTask extends CoroutineTask {
    public BaseTask() {
        super(App.getTaskDispatcher());
    }

    public abstract Object compute();
}
