/*
 * Runs the temperature leap check by calling onAlarm on HostApp's temperature leap notification
 * controller.
 */
package yo.notification.temperatureleap;

import rs.core.Task2;

import yo.host.HostApp;

public final class TemperatureLeapTask implements Task2 {

  TemperatureLeapTask() {}

  @Override public void run() {
    HostApp.INSTANCE
           .getTemperatureLeapNotificationController()
           .onAlarm();
  }
}
