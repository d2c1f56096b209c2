/*
 * Base for an action with a settable delay and a separate ms value, which stays 0 until setMs is
 * called; subclasses implement run, which is told whether the action was cancelled.
 */
package rs.core.time;

public abstract class TimedAction {
    private long delay;
    private long ms;

    public TimedAction(long delay) {
        this.delay = delay;
    }

    public final long getDelay() {
        return this.delay;
    }

    public final long getMs() {
        return this.ms;
    }

    public final void setDelay(long delay) {
        this.delay = delay;
    }

    public final void setMs(long ms) {
        this.ms = ms;
    }

    public abstract void run(boolean isCancelled);
}
