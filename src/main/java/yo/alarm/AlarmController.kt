package yo.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import rs.core.Platform
import yo.alarm.lib.AlarmStateManager

/**
 * The alarm clock while the host runs: registers the waiting alarms with AlarmManager again at
 * start and whenever the clock or the time zone changes.
 */
class AlarmController {
    private val context: Context = Platform.getContext()

    private val timeChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AlarmStateManager.fixAlarmInstances(context)
        }
    }

    init {
        val filter = IntentFilter(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        ContextCompat.registerReceiver(context, timeChangeReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        AlarmStateManager.fixAlarmInstances(context)
    }

    private var disposed = false

    fun dispose() {
        if (disposed) return
        disposed = true
        context.unregisterReceiver(timeChangeReceiver)
    }
}
