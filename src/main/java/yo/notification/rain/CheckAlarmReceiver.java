/*
 * Handles the rain check alarm broadcast: logs the call through AppLog, then gives
 * HostApp.loadModelThen a RainCheckTask, which calls the rain notification controller's
 * onAutomaticCheckAlarm.
 */
package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.AppLog;

import yo.host.HostApp;

public final class CheckAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    AppLog.logFormattedIfEnabled("RainCheckAlarmReceiver", "onReceiver");
    HostApp.INSTANCE.loadModelThen(new RainCheckTask());
  }
}
