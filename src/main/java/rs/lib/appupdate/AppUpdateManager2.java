/*
 * Abstract base for an update manager: subclasses create tasks, start updates for an Activity,
 * handle result codes and clean up, while listeners subscribe to the shared events signal.
 */
package rs.lib.appupdate;

import android.app.Activity;

import rs.core.event.FunctionSignal;

public abstract class AppUpdateManager2 {

    private final FunctionSignal events = new FunctionSignal(false);

    public interface Callback2 {
    }

    public abstract void onUpdateResult(int resultCode);

    public abstract UpdateTask createTask();

    public abstract void startUpdate(UpdateInfo info, int versionCode, Activity activity, int requestCode);

    public final FunctionSignal getEvents() {
        return this.events;
    }

    public abstract void cleanup();

    public abstract void release();

}
