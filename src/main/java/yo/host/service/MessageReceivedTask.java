/*
 * Holds a received push message together with its service. When run, it posts a
 * DispatchMessageTask to HostApp.readinessProvider rather than showing the notification directly.
 */
package yo.host.service;

import com.google.firebase.messaging.RemoteMessage;

import rs.core.CoreRunnable;

import yo.host.HostApp;

class MessageReceivedTask implements CoreRunnable {
    final YoFirebaseMessagingService service;
    final RemoteMessage message;

    MessageReceivedTask(YoFirebaseMessagingService yoFirebaseMessagingService, RemoteMessage remoteMessage) {
        this.service = yoFirebaseMessagingService;
        this.message = remoteMessage;
    }

    @Override
    public void run() {
        HostApp.readinessProvider.post(new DispatchMessageTask(this));
    }
}
