/*
 * On its alarm broadcast, passes a TemperatureLeapTask to HostApp.loadModelThen; that task calls
 * the temperature leap controller's onAlarm.
 */
package yo.notification.temperatureleap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.host.HostApp;

public final class CheckAlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    HostApp.INSTANCE.loadModelThen(new TemperatureLeapTask());
  }
}
