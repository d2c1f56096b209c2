package rs.core.thread;

import kotlin.jvm.functions.a;

import rs.core.ThreadHostListener;
import rs.core.event.FunctionSignal;
import rs.core.time.CalendarWrapper;

/**
 * Exposes clock, timer, events and queue, and posts actions with various ordering or delay.
 */
public interface ThreadHost {
    CalendarWrapper getClock();

    FunctionSignal getEvents();

    Deferrer getQueue();

    CalendarWrapper getTimer();

    void dispose();

    boolean isIdle();

    boolean isRunning();

    void pause();

    void postAfter(a action, long delay);

    void postFirst(a action);

    void postLater(a action);

    void postTask(a action);

    void setListener(ThreadHostListener listener);

    void setPaused(boolean paused);

    void start();
}
