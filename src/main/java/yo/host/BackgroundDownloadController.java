/*
 * Reports whether downloads should be deferred, based on whether the app is in the foreground and
 * on the ongoing-notification service, and relays activity-lifecycle changes on its own signal.
 * subscribe has to be called before events fires, because that is where flushListener is attached
 * to the lifecycle callbacks.
 */
package yo.host;

import rs.core.event.EventListener;
import rs.core.event.ObjectEventListener;
import rs.core.event.UnitSignal;

import yo.host.service.OngoingNotificationManager;
import yo.lib.mp.model.YoModel;

public class BackgroundDownloadController {
    /**
     * Fires this controller's events signal whenever the lifecycle callbacks report a change, so
     * listeners only need to observe this controller.
     */
    private EventListener flushListener = new EventListener() {
        @Override // rs.core.event.EventListener
        public void onEvent() {
            BackgroundDownloadController.this.events.fire();
        }
    };
    private ObjectEventListener lifecycleListener = event -> {
    };
    public UnitSignal events = new UnitSignal();

    /**
     * Returns isForeground, except that it returns false when the app is in the foreground, the
     * ongoing service exists and is running, and the remote flag
     * "schedule_downloads_when_foreground_service_2" is off.
     */
    public boolean shouldDeferDownloads() {
        boolean isForeground = isForeground();
        OngoingNotificationManager foregroundService = HostApp.INSTANCE.getOngoingService();
        return isForeground && foregroundService != null && foregroundService.isRunning() && !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2") ? false : isForeground;
    }

    public boolean isForeground() {
        // Counts the app as in the foreground only when the tracked state equals
        // ActivityStateTracker.STATE_LANDSCAPE.
        return HostApp.INSTANCE.getActivityLifecycleCallbacks().state == ActivityStateTracker.STATE_LANDSCAPE;
    }

    public void subscribe() {
        HostApp hostApp = HostApp.INSTANCE;
        hostApp.getActivityLifecycleCallbacks().events.addListener(this.flushListener);
        OngoingNotificationManager foregroundService = hostApp.getOngoingService();
        // The ongoing service may not exist when this is called; in that case its change events
        // are not listened to.
        if (foregroundService != null) {
            foregroundService.changeEvent.addListener(this.lifecycleListener);
        }
    }
}
