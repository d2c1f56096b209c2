/*
 * Takes an alarm from the content provider to ringing. Inserting an enabled 7:00 vibrating alarm
 * schedules a PendingIntent with AlarmManager, and firing that intent marks the row as fired and
 * starts AlarmService. Once built and started, the service vibrates, shows a foreground
 * notification and starts the alarm-triggered screen.
 */
package yo.alarm

import android.app.AlarmManager
import android.content.Context
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmUi
import yo.alarm.lib.provider.Alarm
import yo.alarm.lib.provider.AlarmProvider
import yo.alarm.lib.provider.AlarmsContract
import yo.host.LoadedHostTest

/** An alarm set through the alarm provider is scheduled; when AlarmManager fires it, it rings. */
class AlarmRingHostRun : LoadedHostTest() {
    @Test
    fun anAlarmSetInTheProviderFiresAndRings() {
        val alarm = Alarm()
        alarm.hour = 7
        alarm.enabled = true
        alarm.vibrate = true
        alarm.ringtone = ""
        app.contentResolver.insert(AlarmsContract.Alarms.CONTENT_URI, alarm.toContentValues())

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Sending the scheduled operation directly triggers the alarm without waiting until 7:00.
        checkNotNull(alarms.peekNextScheduledAlarm()).operation!!.send()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // single() also fails if the insert left anything other than exactly one alarm row.
        assertEquals(AlarmProvider.FIRED_STATE, AlarmProvider.query(app.contentResolver, null, null, null).single().alarmState)

        // Robolectric only records started services, so the service is built from the recorded
        // intent and started by hand before its effects can be checked.
        val service = Robolectric.buildService(AlarmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertTrue(AlarmService.isRunning())
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(AlarmUi.ACTION_ALARM_TRIGGERED, shadowOf(service).nextStartedActivity.action)
    }
}
