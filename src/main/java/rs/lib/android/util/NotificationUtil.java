/*
 * Creates a notification channel once per id and does nothing on releases without channels.
 */
package rs.lib.android.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public abstract class NotificationUtil {
    public static void createChannel(Context context, String id, String title, String description, int importance) {
        Object systemService = context.getSystemService("notification");
        NotificationManager notificationManager = (NotificationManager) systemService;
        // The API level check comes first, so getNotificationChannel, added in API 26, is never
        // reached below it. An existing id also returns early, so an existing channel keeps its
        // title, description and importance.
        if (Build.VERSION.SDK_INT < 26 || notificationManager.getNotificationChannel(id) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, title, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }
}
