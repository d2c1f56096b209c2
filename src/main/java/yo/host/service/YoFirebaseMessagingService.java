/*
 * Receives Firebase Cloud Messaging pushes and shows each one that carries a notification payload
 * as a local notification. onMessageReceived wraps the message in a MessageReceivedTask posted to
 * the thread controller. That task forwards through HostApp.readinessProvider and
 * DispatchMessageTask back to showNotification. showNotification builds a launcher intent to
 * MainActivity carrying the message data, picks a raw sound resource and posts on the "firebase"
 * channel.
 */
package yo.host.service;

import kotlin.Unit;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rs.core.CoreConfig;
import rs.core.locale.LocalizedStrings;
import rs.lib.AppLog;
import rs.lib.RsSystemContext;
import rs.lib.android.util.PendingIntents;

import yo.activity.MainActivity;
import yo.app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationChannel notificationChannel;


    @Override
    public void onMessageReceived(RemoteMessage message) {
        AppLog.logDebugMessage("YoFirebaseMessagingService.onMessageReceived()");
        // Data-only messages without a notification block are ignored, since showNotification
        // reads the title, body and sound from that block.
        if (message == null) return;
        if (message.getNotification() == null) return;
        MessageReceivedTask task = new MessageReceivedTask(this, message);
        RsSystemContext.requireInstance().getThreadController().post(() -> {
            task.run();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is only logged, and only in dev builds.
        if (CoreConfig.isDevBuild) {
            AppLog.logDebugMessage("Firebase token or androidAppInstanceId=" + token);
        }
    }


    static void dispatchMessage(YoFirebaseMessagingService service, RemoteMessage remoteMessage) {
        service.showNotification(remoteMessage);
    }

    private void showNotification(RemoteMessage remoteMessage) {
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        String sound = remoteMessage.getNotification().getSound();

        Map<String, String> data = remoteMessage.getData();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // Every data key/value pair becomes a string extra on the launch intent that MainActivity
        // receives.
        for (Map.Entry<String, String> entry: data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // Request code 0 makes every push share one pending intent. FLAG_UPDATE_CURRENT replaces
        // its extras with the newest data, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntents.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_yowindow_transparent)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        if(sound != null) {
            // The sound name is looked up as a raw resource, where 0 means not found. An unknown
            // name falls back to chimes_notification, and if that is missing too, no custom sound
            // is set and only the vibrate and lights defaults apply.
            int resId = getResources().getIdentifier(sound, "raw", getPackageName());
            if(resId == 0) {
                resId = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
            }
            if(resId != 0) {
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
                notificationBuilder.setSound(soundUri);
            }
        }


        NotificationManager notificationManager = (NotificationManager)getSystemService(this.NOTIFICATION_SERVICE);

        // On Android 8.0 and later a notification needs a channel. The channel is created at most
        // once per service instance and then reused through the field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                String channelId = "firebase";
                notificationChannel = new NotificationChannel(channelId, LocalizedStrings.translate("News and discounts"), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder.setChannelId("firebase");
        }
        // The fixed id 20 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(20, notificationBuilder.build());
    }
}
