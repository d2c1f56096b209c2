package com.android.deskclock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import yo.alarm.lib.AlarmStateManager
import yo.host.HostApp

/**
 * Registers the waiting alarms with AlarmManager again: after a boot, an app update or a change of
 * the clock or time zone (the broadcasts the manifest names), and when the main screen is ready.
 */
class YoAlarmInitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val result = goAsync()
        HostApp.loadModelThen {
            try {
                init(context)
            } finally {
                result.finish()
            }
        }
    }

    companion object {
        @JvmStatic
        fun init(context: Context?) {
            AlarmStateManager.fixAlarmInstances(context?.applicationContext ?: return)
        }
    }
}
