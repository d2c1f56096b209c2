/*
 * Adapts one Task2 into a CompositeTask; at init it adds the wrapped task as a child only if that
 * task is non-null and not yet finished.
 */
package rs.core.task;

public final class TaskWrapper extends CompositeTask {
    private final Task2 task;

    public TaskWrapper(Task2 task) {
        this.task = task;
    }

    @Override
    protected void doInit() {
        Task2 task2 = this.task;
        if (task2 != null && !task2.isFinished()) {
            add(task2);
        }
    }
}
