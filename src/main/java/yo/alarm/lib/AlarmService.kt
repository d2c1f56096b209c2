/*
 * Started by AlarmStateManager with the instance id in the "_id" extra, the service looks the
 * instance up, takes a partial wake lock, goes foreground and starts sound and vibration. onRing
 * is asked after ringing begins. The static running flag and stopReason connect the service to its
 * companion: stop records a reason before stopping the service. onDestroy then releases sound,
 * vibration and the wake lock, clears running and sends that reason with the done broadcast.
 */
package yo.alarm.lib

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.media.RingtoneManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import rs.core.locale.LocalizedStrings
import yo.alarm.AlarmSoundPlayer
import yo.alarm.lib.provider.AlarmProvider
import yo.app.R

/**
 * Rings a fired alarm instance: a foreground notification on the "alarms" channel that opens the
 * alarm screen, the instance's sound and vibration, and the main activity (unless onRing shows it).
 * Stopping it tells the alarm screen with the broadcast deskclock.ALARM_DONE.
 */
class AlarmService : Service() {
    private var soundPlayer: AlarmSoundPlayer? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent and a missing extra both give the id -1.
        val id = intent?.getLongExtra("_id", -1L) ?: -1L
        val instance = AlarmProvider.findById(contentResolver, id)
        if (instance == null) {
            AlarmLog.log("AlarmService: no instance %d", id)
            // The service was started with startForegroundService, so it still has to enter the
            // foreground even without an instance. The channel is created first so the placeholder
            // notification can be posted, and the service then stops itself.
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(LocalizedStrings.translate("Alarm Clock"))
                    .build()
            )
            startForeground(
                NOTIFICATION_ID,
                NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_alarm_gray600_24dp)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .build()
            )
            stopSelf()
            return START_NOT_STICKY
        }
        if (debug) AlarmLog.log("AlarmService: ringing %s", instance)
        // Set before ringing so isRunning reports true while the instance rings. onDestroy clears
        // it.
        running = true
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A second start while ringing keeps the lock already held. The lock times out by itself
        // after RING_TIMEOUT_MS if onDestroy never releases it.
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yo:AlarmService").also { it.acquire(RING_TIMEOUT_MS) }
        }
        val alarmIntent = AlarmUi.createAlarmTriggeredIntent(this, instance.id)
        startForeground(NOTIFICATION_ID, buildNotification(instance, alarmIntent))
        ring(instance)
        // A null onRing and a false result both start the alarm screen. AlarmController's handler
        // returns true only while the main screen is in the foreground.
        if (onRing?.invoke(instance) != true) {
            startActivity(alarmIntent)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        soundPlayer?.release()
        soundPlayer = null
        vibrator?.cancel()
        vibrator = null
        wakeLock?.release()
        wakeLock = null
        running = false
        // setPackage keeps the broadcast inside this app. The reason is whatever the last stop
        // call stored, or null if stop was never called.
        val done = Intent(ALARM_DONE_ACTION).setPackage(packageName).putExtra("reason", stopReason)
        sendBroadcast(done)
        super.onDestroy()
    }

    private fun ring(instance: AlarmProvider) {
        val ringtone = instance.ringtone
        // A null ringtone means the default alarm sound, and an empty one means silence. Anything
        // else is parsed as a uri, including YOWINDOW_SOUND_URI, which AlarmSoundPlayer maps to
        // its raw resource.
        val uri = when {
            ringtone == null -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ringtone.isEmpty() -> AlarmProvider.SILENT_URI
            else -> Uri.parse(ringtone)
        }
        if (uri != AlarmProvider.SILENT_URI) {
            soundPlayer?.release()
            soundPlayer = AlarmSoundPlayer(this).also { it.play(uri) }
        }
        if (instance.vibrate) {
            @Suppress("DEPRECATION")
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Timings alternate off and on, so this is 500 ms off then 500 ms on. Repeat index 0
            // loops it until onDestroy calls cancel.
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(500, 500), 0))
            vibrator = v
        }
    }

    private fun buildNotification(instance: AlarmProvider, alarmIntent: Intent): android.app.Notification {
        // The channel is created on every build. Creating an existing channel again keeps the
        // importance the user set for it.
        val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(LocalizedStrings.translate("Alarm Clock"))
            .build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        // The instance id is the request code, so each instance keeps its own pending intent. The
        // same intent serves the tap and the full-screen launch.
        val contentIntent = PendingIntent.getActivity(
            this, instance.id.toInt(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val time = android.text.format.DateFormat.getTimeFormat(this).format(instance.getAlarmTime().time)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_alarm_gray600_24dp)
            .setContentTitle(instance.label.ifEmpty { LocalizedStrings.translate("Alarm Clock") })
            .setContentText(time)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "alarms"
        const val ALARM_DONE_ACTION = "deskclock.ALARM_DONE"
        private const val NOTIFICATION_ID = 40
        /**
         * 10 * 60 * 1000 = 600000 ms, or ten minutes, the longest the wake lock is held.
         */
        private const val RING_TIMEOUT_MS = 10 * 60 * 1000L

        @JvmField
        var debug = false

        /**
         * Told of each ringing instance; true when a running screen shows it, so no activity starts.
         */
        @JvmField
        var onRing: ((AlarmProvider) -> Boolean)? = null

        /**
         * Process-wide state shared by service instances and by the static start and stop calls.
         */
        private var running = false
        private var stopReason: String? = null

        @JvmStatic
        fun isRunning(): Boolean = running

        fun start(context: Context, instance: AlarmProvider) {
            val intent = Intent(context, AlarmService::class.java).putExtra("_id", instance.id)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context, reason: String) {
            stopReason = reason
            context.stopService(Intent(context, AlarmService::class.java))
        }
    }
}
