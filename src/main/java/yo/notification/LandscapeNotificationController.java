/*
 * Posts a system notification with a landscape photo when new landscapes are found for the home
 * location. start() listens to the location manager and to the home LocationInfo. A home change
 * moves the LocationInfo listener to the new home, and each LocationInfo change, when the option
 * is on, looks for landscapes to announce. The first such landscape's thumbnail is loaded with
 * Picasso into photoTarget, whose success callback builds and posts the notification, so
 * notifiedLocationId carries the id across the asynchronous load.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import rs.core.android.AndroidAssertKt;
import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.locale.LocalizedStrings;
import rs.core.service.Analytics;
import rs.core.service.CrashReporter;
import rs.lib.AppLog;
import rs.lib.RsSystemContext;
import rs.lib.android.util.PendingIntents;

import yo.activity.ActivityIntents;
import yo.app.R;
import yo.core.location.LocationInfo;
import yo.core.location.LocationInfos;
import yo.core.location.LocationManager2;
import yo.host.HostApp;
import yo.host.model.options.HostOptions2;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.landscape.LandscapeServer;

public class LandscapeNotificationController {

    /**
     * Used only to load the launcher icon drawable; the rest of the notification uses the app
     * context from RsSystemContext.
     */
    private final Context context;
    /**
     * Id of the landscape whose photo is loading. It is set in notifiedNewLandscapes, logged and
     * cleared in showNotification, and overwritten if a second load starts first.
     */
    private String notifiedLocationId;
    /**
     * Created on the first notification on Android O and above, then reused for later ones.
     */
    private NotificationChannel notificationChannel;

    /**
     * Runs on location manager changes. If the tracked LocationInfo's id differs from the current
     * home id, it moves serverLocationListener from the old LocationInfo to the new one. It reads
     * homeLocationInfo, which start() sets.
     */
    private ObjectEventListener locationListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object e1) {
            handleEvent((Event) e1);
        }

        public void handleEvent(Event e) {
            String homeId = HostApp.INSTANCE.getModel().getLocationManager().getHomeLocationId();
            if (!AndroidAssertKt.isEqual(LandscapeNotificationController.this.homeLocationInfo.getId(), homeId)) {
                LandscapeNotificationController.this.homeLocationInfo.onChange.removeListener(serverLocationListener);
                LandscapeNotificationController.this.homeLocationInfo = LocationInfos.INSTANCE.find(homeId);
                LandscapeNotificationController.this.homeLocationInfo.onChange.addListener(serverLocationListener);
            }
        }
    };
    private LocationInfo homeLocationInfo;
    /**
     * Runs handleLocationUpdate on each change of the currently tracked home LocationInfo.
     */
    private ObjectEventListener serverLocationListener = e1 -> {
        handleLocationUpdate((Event) e1);
    };
    /**
     * Picasso holds its targets weakly, so this field keeps the target alive during the load. Only
     * a successful load posts a notification; a failure is ignored and leaves notifiedLocationId
     * set.
     */
    private Target photoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }

    /**
     * Returns at once while the landscape-notification option is off. Otherwise it asks for the
     * home's landscapes still to announce. When there is at least one, it starts the notification
     * and marks them all notified right away, so the next change event does not announce them
     * again, even while the photo is still loading.
     */
    private void handleLocationUpdate(Event e) {
        if (!HostOptions2.isLandscapeNotification()) return;

        String homeLocationId = HostApp.INSTANCE.getModel().getLocationManager().getHomeLocationId();
        String[] ids = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeLocationId);
        boolean notify = ids.length != 0;
        AppLog.logDebugMessage("handleServerLocationInfoUpdate: notify=" + notify + ", homeLocationId=" + homeLocationId);
        if (notify) {
            notifyNewLandscapes(ids);
            LocationLandscapeUtil.markAllLandscapesNotified(homeLocationId);
        }
    }

    private void notifyNewLandscapes(String[] ids) {
        // Only the first id is shown; the caller passes a non-empty array. For example, with two
        // ids only the first one's thumbnail is loaded, although the caller marks both as
        // notified.
        String landscapeId = ids[0];
        String url = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId);

        notifiedLocationId = landscapeId;
        // The load is asynchronous; showNotification runs later from onBitmapLoaded.
        Picasso.get().load(url).into(photoTarget);
    }

    /**
     * Builds a big-picture notification from the loaded bitmap. If the home LocationInfo cannot be
     * found, it returns without posting and leaves notifiedLocationId as it is.
     */
    private void showNotification(Bitmap bitmap) {
        Context appContext = RsSystemContext.requireInstance().getAppContext();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
        LocationManager2 locationManager = HostApp.INSTANCE.getModel().getLocationManager();
        String homeLocationId = locationManager.getHomeLocationId();
        LocationInfo locationInfo = LocationInfos.INSTANCE.find(homeLocationId);
        if (locationInfo == null) {
            return;
        }

        // S is Android 12; earlier versions get the caption prefixed with the location name, plus
        // a drawn large icon.
        boolean legacyNotification = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;

        String caption = LocalizedStrings.translate("New landscape");
        if (legacyNotification) {
            caption = locationInfo.getName() + ". " + LocalizedStrings.translate("New landscapes added");
        }

        pictureStyle.setBigContentTitle(caption);

        if (legacyNotification) {
            Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round);
            // bigLargeIcon takes a Bitmap, so the launcher icon is drawn at its intrinsic size
            // onto a bitmap that is first erased to transparent.
            Bitmap largeBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            largeBitmap.eraseColor(0);
            Canvas canvas = new Canvas(largeBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            pictureStyle.bigLargeIcon(largeBitmap);
        }

        pictureStyle.bigPicture(bitmap);
        pictureStyle.setBigContentTitle(caption);
        builder.setStyle(pictureStyle);

        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(caption);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        String notificationChannelLabel = LocalizedStrings.translate("New landscapes added");
        // Notification channels exist only from API 26; on older versions the builder carries no
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates Notification Channel for Android O and above:
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("landscapes", notificationChannelLabel, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId("landscapes");
        }

        Intent intent = ActivityIntents.createMainIntent(appContext);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // Request code 33 with FLAG_UPDATE_CURRENT means a repeat notification updates the same
        // pending intent rather than adding a new one.
        PendingIntent pendingIntent = PendingIntents.create(appContext, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // This replaces the content title set from caption, so the collapsed view always reads
        // "New landscapes added" while the expanded title keeps caption.
        builder.setContentTitle(LocalizedStrings.translate("New landscapes added"));
        Notification notification = builder.build();

        Map<String, String> data = new HashMap<>();
        // The id is logged to analytics before it is cleared below.
        data.put("landscapeId", notifiedLocationId);
        Analytics.logEvent("new_landscape_notification", data);
        AppLog.logDebugMessage("new_landscape_notification" + ", id=" + notifiedLocationId);

        notifiedLocationId = null;
        // The fixed id 31 makes each new notification replace the previous one rather than stack.
        notificationManager.notify(31, notification);
    }

    /**
     * Registers locationListener, then resolves the home LocationInfo. If none is found, it
     * records the location state in the crash reporter and throws, so the caller must have a
     * resolvable home location before calling.
     */
    public void start() {
        LocationManager2 locationManager = HostApp.INSTANCE.getModel().getLocationManager();
        locationManager.onChange.addListener(locationListener);

        String homeLocationId = locationManager.getHomeLocationId();
        homeLocationInfo = LocationInfos.INSTANCE.find(homeLocationId);
        if (homeLocationInfo == null) {
            CrashReporter.setBoolean("isGeoLocationEnabled", locationManager.isGeoLocationEnabled());
            CrashReporter.setString("geoLocationInfo.locationId", locationManager.getGeoLocationInfo().getLocationId());
            CrashReporter.setString("fixedHomeId", locationManager.getFixedHomeId());
            CrashReporter.setString("homeLocationId", homeLocationId);
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId="+ homeLocationId);
        }
        homeLocationInfo.onChange.addListener(serverLocationListener);
    }
}
