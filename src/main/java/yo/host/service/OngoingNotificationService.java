/*
 * Android service that shows the ongoing notification while running in the foreground.
 * onStartCommand restarts the controller from HostApp and takes the controller's notification, or
 * a stub. It then calls startForeground, which on API 34+ happens with the location type only when
 * the permission checks pass. If the model was not loaded, it loads it and then keeps or stops the
 * service according to HostOptions2.isShowOngoing. The stopping and destroyed flags turn later
 * starts and late callbacks into no-ops once the service is shutting down.
 */
package yo.host.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import rs.core.CoreConfig;
import rs.core.service.CrashReporter;
import rs.core.task.ElapsedTimeTask;
import rs.lib.AppLog;

import yo.host.HostApp;
import yo.host.model.options.HostOptions2;
import yo.notification.ongoing.OngoingNotificationController;

public class OngoingNotificationService extends Service {
    private boolean destroyed;
    private boolean stopping;
    public static boolean debugEnabled = CoreConfig.isDebug;
    /**
     * Static flag that is true between onCreate and onDestroy, so other code can check for a live
     * instance without holding a reference.
     */
    public static boolean created = false;

    OngoingNotificationController getNotificationController() {
        return HostApp.INSTANCE.getOngoingNotificationController();
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
        if (debugEnabled) AppLog.logTagged("OngoingNotifications", "OngoingNotificationService.onCreate(), processId=" + android.os.Process.myPid());
    }

    @Override
    public void onDestroy() {
        AppLog.logFormattedTagged("OngoingNotifications", "onDestroy: stopping=%b", this.stopping);
        created = false;
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (debugEnabled) AppLog.logTagged("OngoingNotifications", "OngoingNotificationService.onStartCommand()" + intent);

        // Once stopForegroundService has run, further starts are refused and the system is told
        // not to recreate the service.
        if (stopping) return START_NOT_STICKY;

        // A controller that is already running is stopped first, so start below always runs on a
        // stopped controller.
        if (getNotificationController().started) {
            getNotificationController().stop();
        }

        Notification notification = null;
        HostApp app = HostApp.INSTANCE;

        if (app.isModelLoaded()) {
            notification = getNotificationController().start();
        }
        // startForeground needs a notification. When the model is not loaded or start returned
        // null, a stub is posted instead.
        if (notification == null) {
            notification = getNotificationController().postStubNotification();
        }

        try {
            if (debugEnabled) AppLog.logTagged("OngoingNotifications", "OngoingNotificationService.onServiceStart(), before startForeground()");
            // Below API 34, startForeground is called without a service type.
            if (Build.VERSION.SDK_INT < 34) {
                startForeground(OngoingNotificationController.notificationId, notification);
            } else {
                // Because && binds tighter than ||, the call is skipped when background location
                // is not granted, or when neither coarse nor fine location is granted. In that
                // case only a crash-report message is recorded and the service goes on without
                // foreground status.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)!= PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                    CrashReporter.recordMessage("Service. OngoingNotification is launched with NO foreground service");
                } else {
                    ServiceCompat.startForeground(
                            this,
                            OngoingNotificationController.notificationId,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    );

                }
            }

        } catch (RuntimeException error) {
            // A RuntimeException from startForeground is reported with the current permission
            // results. The service then tells the ongoing-service owner it failed, stops itself
            // and asks not to be recreated.
            AppLog.logTagged("OngoingNotifications", "OngoingNotificationService.onStartCommand(): error starting in foreground");
            CrashReporter.setInt("ACCESS_FINE_LOCATION", ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION));
            CrashReporter.setInt("ACCESS_COARSE_LOCATION", ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION));
            if(Build.VERSION.SDK_INT >= 34) {
                CrashReporter.setInt("ACCESS_BACKGROUND_LOCATION", ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            }
            CrashReporter.recordException(error);
            // The one-minute ElapsedTimeTask only records a follow-up crash-report message when it
            // finishes; its callback does not start the service again.
            ElapsedTimeTask delayTask = new ElapsedTimeTask(60 * 1000L);
            delayTask.onFinishCallback = event -> {
                CrashReporter.recordMessage("Service. Error starting in foreground. 1 minute delay.");
            };
            delayTask.start();
            HostApp.INSTANCE.getOngoingService().onServiceStartFailed();
            stopSelf();
            return START_NOT_STICKY;
        }

        // When the model was already loaded, start has run above and handleStartIntent is not
        // called.
        if (!app.isModelLoaded()) {
            app.loadModelThen(() -> handleStartIntent(intent));
        }

        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY;
    }

    private void handleStartIntent(Intent intent) {
        // loadModelThen can call back after onDestroy, so this check drops the late update.
        if (destroyed) return;
        // An intent with the yo.notification.UPDATE action refreshes the notification before
        // updateNotification decides whether to keep it.
        if (intent != null && "yo.notification.UPDATE".equals(intent.getAction())) {
            getNotificationController().updateNotification();
        }
        updateNotification();
    }

    private void updateNotification() {
        boolean isNotificationEnabled = HostOptions2.isShowOngoing();
        if (debugEnabled) AppLog.logTagged("OngoingNotifications", "OngoingNotificationService.onHostLoad(), isNotificationEnabled=" + isNotificationEnabled  + ",myIsDestroyed=" +destroyed);
        if (destroyed) return;
        // When the option is off the service stops; otherwise the controller is started again.
        if (!isNotificationEnabled) stopForegroundService();
        else getNotificationController().start();
    }

    private void stopForegroundService() {
        if (stopping) return;
        if (debugEnabled) AppLog.logTagged("OngoingNotifications", "OngoingNotificationService.stopService(): stopping foreground service");
        // stopping is set before stopForeground and stopSelf, so a start arriving meanwhile
        // returns at once. stopForeground(true) also removes the notification.
        stopping = true;
        stopForeground(true);
        stopSelf();
    }
}
