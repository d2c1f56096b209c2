/*
 * Wraps start and stop hooks: start sets the started flag before calling onStart, while stop calls
 * onStop and leaves the flag set.
 */
package rs.core.task;

public abstract class Lifecycle {
    private boolean started = false;

    protected abstract void onStart();

    protected abstract void onStop();

    public final void start() {
        this.started = true;
        onStart();
    }

    public final void stop() {
        onStop();
    }
}
