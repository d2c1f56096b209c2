package yo.notification.rain;

import rs.core.Task2;

import yo.host.HostApp;

/**
 * Package-private constructor, so only code in this package creates the task.
 */
public final class RainCheckTask implements Task2 {

  RainCheckTask() {}

  @Override
  public void run() {
    // Runs after the model load and hands the automatic check alarm to the rain controller.
    HostApp.INSTANCE
           .getRainNotificationController()
           .onAutomaticCheckAlarm();
  }
}
