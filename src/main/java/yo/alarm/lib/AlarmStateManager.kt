/*
 * Each change is a broadcast to this receiver carrying the action change_state, the instance's uri
 * as data, a tag as its only category and the target state as an extra. createStateChangeIntent
 * builds these both for AlarmManager and for the notification actions. Firing stores the state and
 * starts AlarmService. Snoozing and dismissing reschedule or delete the instance and then stop the
 * service, which sends ALARM_DONE. updateAlarmInstances and fixAlarmInstances are the entry points
 * for edited alarms and for registering again.
 */
package yo.alarm.lib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import rs.lib.android.util.AlarmUtil
import yo.alarm.lib.provider.AlarmProvider
import yo.alarm.lib.provider.AlarmsContract
import yo.host.HostApp
import java.util.Calendar

/**
 * Moves alarm instances between states: scheduled (silent), fired, snoozed and dismissed. State
 * changes arrive as broadcasts (from AlarmManager when an instance is due, and from the alarm
 * screen); they are handled once the host model is loaded, since the alarms live in its options.
 */
class AlarmStateManager : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions return before goAsync, so nothing is left pending.
        if (intent.action != CHANGE_STATE_ACTION) return
        // goAsync keeps the broadcast alive after onReceive returns while the model loads. finish
        // sits in finally, so the broadcast ends even if handling throws.
        val result = goAsync()
        HostApp.loadModelThen {
            try {
                handleStateChange(context.applicationContext, intent)
            } finally {
                result.finish()
            }
        }
    }

    companion object {
        const val CHANGE_STATE_ACTION = "change_state"
        const val ALARM_STATE_EXTRA = "intent.extra.alarm.state"
        private const val SCHEDULED_TAG = "SCHEDULED"
        private const val SNOOZE_MINUTES = 10

        @JvmField
        var debug = false

        /**
         * Told of each state change: category, action, label (the tag of the change).
         */
        @JvmField
        var eventCallback: ((String, String, String?) -> Unit)? = null

        @JvmStatic
        fun createStateChangeIntent(context: Context, tag: String, instance: AlarmProvider, state: Int): Intent {
            // PendingIntent matching compares action, data, class and categories but not extras.
            // The instance uri and the tag therefore keep pending intents for different instances
            // and tags apart.
            return Intent(context, AlarmStateManager::class.java)
                .setAction(CHANGE_STATE_ACTION)
                .setData(ContentUris.withAppendedId(AlarmsContract.Instances.CONTENT_URI, instance.id))
                .addCategory(tag)
                .putExtra(ALARM_STATE_EXTRA, state)
        }

        /**
         * Drops the alarm's instances and, while it is enabled, schedules its next one.
         */
        fun updateAlarmInstances(context: Context, alarmId: Long) {
            val cr = context.contentResolver
            // Every instance is scanned, and this alarm's are deleted along with their
            // AlarmManager entries, so the alarm has none left before a new one is made.
            for (instance in AlarmProvider.query(cr, null, null, null)) {
                if (instance.alarmId == alarmId) {
                    deleteInstance(context, instance)
                }
            }
            val alarm = AlarmInfo.findById(cr, alarmId) ?: return
            if (!alarm.enabled) return
            val instance = AlarmProvider.create(alarm, alarm.nextAlarmTime(Calendar.getInstance()))
            // The instance is inserted before scheduling because its id comes from the insert and
            // becomes the request code. checkNotNull throws if the insert returns no uri.
            instance.id = ContentUris.parseId(checkNotNull(cr.insert(AlarmsContract.Instances.CONTENT_URI, instance.toContentValues())))
            log("scheduled %s", instance)
            schedule(context, instance)
        }

        /**
         * Registers every waiting instance with AlarmManager again, as after a restart or a change
         * of the clock; one already due fires at once.
         */
        fun fixAlarmInstances(context: Context) {
            for (instance in AlarmProvider.query(context.contentResolver, null, null, null)) {
                // A fired instance is already ringing and is skipped. Scheduled and snoozed ones
                // are registered again at their stored time.
                if (instance.alarmState != AlarmProvider.FIRED_STATE) {
                    schedule(context, instance)
                }
            }
        }

        private fun handleStateChange(context: Context, intent: Intent) {
            val state = intent.getIntExtra(ALARM_STATE_EXTRA, -1)
            // The tag is the first category set by createStateChangeIntent, for example SCHEDULED
            // from AlarmManager or SNOOZE_NOTIFICATION from AlarmNotifier.
            val tag = intent.categories?.firstOrNull()
            // The non-null assertion throws for a change intent without a data uri.
            val instance = AlarmProvider.findById(context.contentResolver, ContentUris.parseId(intent.data!!))
            log("state change to %d (%s) of %s", state, tag, instance)
            // An instance already deleted, for example by an earlier dismiss, drops the change.
            if (instance == null) return
            when (state) {
                AlarmProvider.FIRED_STATE -> fire(context, instance)
                AlarmProvider.SNOOZE_STATE -> snooze(context, instance)
                AlarmProvider.DISMISSED_STATE -> dismiss(context, instance)
                else -> return
            }
            // Unknown states return before this line, so eventCallback hears only fire, snooze and
            // dismiss.
            eventCallback?.invoke("alarm_clock", stateName(state), tag)
        }

        private fun fire(context: Context, instance: AlarmProvider) {
            instance.alarmState = AlarmProvider.FIRED_STATE
            update(context, instance)
            AlarmService.start(context, instance)
        }

        private fun snooze(context: Context, instance: AlarmProvider) {
            val time = Calendar.getInstance()
            // Snooze counts from now, not from the alarm time. Pressed at 7:04, the alarm rings
            // again at 7:14.
            time.add(Calendar.MINUTE, SNOOZE_MINUTES)
            instance.setAlarmTime(time)
            instance.alarmState = AlarmProvider.SNOOZE_STATE
            update(context, instance)
            // schedule builds the pending intent from the same id, data and tag, so AlarmManager
            // replaces the instance's earlier entry with the new time.
            schedule(context, instance)
            AlarmService.stop(context, "snooze")
        }

        /**
         * A repeating alarm gets its next instance; a one-time alarm is turned off, or deleted
         * when it was set for one use.
         */
        private fun dismiss(context: Context, instance: AlarmProvider) {
            val cr = context.contentResolver
            // Deleting first also cancels the instance's AlarmManager entry. It also means a
            // repeating alarm's update finds no old instance left.
            deleteInstance(context, instance)
            val alarm = AlarmInfo.findById(cr, instance.alarmId)
            val alarmUri = ContentUris.withAppendedId(AlarmsContract.Alarms.CONTENT_URI, instance.alarmId)
            if (alarm != null) {
                if (alarm.isRepeating) {
                    updateAlarmInstances(context, alarm.id)
                } else if (alarm.deleteAfterUse) {
                    cr.delete(alarmUri, null, null)
                } else {
                    alarm.enabled = false
                    cr.update(alarmUri, alarm.toContentValues(), null, null)
                }
            }
            AlarmService.stop(context, "dismiss")
        }

        private fun update(context: Context, instance: AlarmProvider) {
            context.contentResolver.update(instance.contentUri, instance.toContentValues(), null, null)
        }

        private fun deleteInstance(context: Context, instance: AlarmProvider) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancelling needs an equal pending intent, which createScheduledIntent rebuilds from
            // the same request code, data and category.
            alarmManager.cancel(createScheduledIntent(context, instance))
            context.contentResolver.delete(instance.contentUri, null, null)
        }

        /**
         * An alarm clock entry when exact alarms are allowed, else an inexact one.
         */
        private fun schedule(context: Context, instance: AlarmProvider) {
            val time = instance.getAlarmTime().timeInMillis
            val operation = createScheduledIntent(context, instance)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (AlarmUtil.canScheduleExactAlarms2(context)) {
                // setAlarmClock also takes a show intent, which opens this instance's alarm screen
                // from the system's alarm clock entry.
                val show = PendingIntent.getActivity(
                    context, instance.id.toInt(), AlarmUi.createAlarmTriggeredIntent(context, instance.id),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                AlarmManagerCompat.setAlarmClock(alarmManager, time, show, operation)
            } else {
                AlarmUtil.setAlarmWhileIdle(context, time, operation)
            }
        }

        private fun createScheduledIntent(context: Context, instance: AlarmProvider): PendingIntent {
            // When the instance is due, AlarmManager delivers a change to FIRED_STATE tagged
            // SCHEDULED.
            val intent = createStateChangeIntent(context, SCHEDULED_TAG, instance, AlarmProvider.FIRED_STATE)
            return PendingIntent.getBroadcast(
                context, instance.id.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Anything but fire or snooze is named dismiss. handleStateChange passes only the three
         * known states.
         */
        private fun stateName(state: Int): String = when (state) {
            AlarmProvider.FIRED_STATE -> "fire"
            AlarmProvider.SNOOZE_STATE -> "snooze"
            else -> "dismiss"
        }

        private fun log(message: String, vararg args: Any?) {
            // Writes only when debug is set here and AlarmLog is enabled.
            if (debug) AlarmLog.log("AlarmStateManager: $message", *args)
        }
    }
}
