package rs.lib.mp.ad;

import rs.core.event.FunctionSignal;
import rs.core.task.Task2;

/**
 * Ad lifecycle: call load(), then watch getEvents() or the ready, failed and destroyed flags.
 */
public interface AdController {
    FunctionSignal getEvents();

    boolean isDestroyed();

    boolean isFailed();

    boolean isReady();

    /** The user must be offered a way to change the consent. */
    boolean isPrivacyOptionsRequired();

    void load();

    Task2 getTask();
}
