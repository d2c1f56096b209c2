/*
 * Runs a ringing alarm on the main screen: an alarm instance id is looked up, a notification is
 * shown on the UI thread, and the alarm prompt is attached on the GL thread. The prompt's result
 * moves back to the UI thread and snoozes or dismisses the alarm by broadcast. alarmInstance is
 * set from a successful lookup until a snooze, a dismiss or an ALARM_DONE broadcast clears it.
 * After a dismiss, a wake timer releases a still-held wake lock once the user has been inactive
 * for the screen-off timeout.
 */
package yo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import rs.core.CoreConfig;
import rs.core.android.AndroidUtil;
import rs.core.event.ObjectEventListener;
import rs.core.service.CrashReporter;
import rs.core.time.RsTimer;
import rs.core.util.ThreadChecker;

import yo.alarm.AlarmNotifier;
import yo.alarm.lib.AlarmLog;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.AlarmProvider;
import yo.app.AndroidWindow;
import yo.host.HostApp;
import yo.lib.mp.gl.view.screen.alarm.AlarmScreen;

public class MainAlarmController {
	private final MainFragment host;
	/**
	 * Null when no alarm is ringing; onBackPressed and the prompt handler both key off it.
	 */
	private AlarmProvider alarmInstance;
	private AlarmNotifier alarmNotifier;
	/**
	 * Non-null only while registered, which lets registerReceiver and unregisterReceiver2 return
	 * early when called twice.
	 */
	private BroadcastReceiver alarmReceiver;
	private RsTimer wakeTimer;

	/**
	 * this method is invoked in GL thread, so we need to move to the main, UI thread
	 */
	private final ObjectEventListener alarmPromptListener = new ObjectEventListener() {
		private void handlePromptResult(int result) {
			// Results are ignored when the host handles back, or when the alarm was already ended
			// another way, such as by a pause or ALARM_DONE.
			if (host.isHandlesBack()) {
				return;
			}
			if (alarmInstance == null) {
				return;
			}

			// Result 1 snoozes and closes the activity; result 2 dismisses and keeps it open; any
			// other value does nothing.
			if (result == 1) {
				snoozeAlarm("MAIN_DIALOG");
				getActivity().finish();
			} else if (result == 2) {
				dismissAlarmInstance("MAIN_DIALOG");
			}
		}

		@Override
		public void onEvent(Object e) {
			AlarmScreen screen = getAppHost().getAndroidGlView().getStage().getAlarmScreen();
			// The listener removes itself so each prompt delivers one result; attachAlarmPrompt
			// adds it again for the next alarm.
			screen.promptEvent.remove(this);
			int result = screen.result;
			logMessage("onAlarmPromptFinish: result=%d", result);
			getActivity().runOnUiThread(() -> handlePromptResult(result));
		}
	};
	private long screenOffTimeoutMs = 10000L;
	private ObjectEventListener wakeTimerListener = new ObjectEventListener() {
		public void onWakeTimerTick(final RsTimer timer) {
			// A tick that arrives after stopWakeTimer has cleared the field is ignored.
			if (wakeTimer == null) {
				return;
			}
			logMessage("onWakeTimerTick::onEvent");
			stopWakeTimer();
			MainActivity activity = getActivity();
			if (!activity.isAlarmWakeLockHeld()) {
				return;
			}
			// Inactivity counts from the host's last session time; with a 60000 ms timeout, 45000
			// ms passed schedules a new 15000 ms timer, while 60000 ms or more releases the lock.
			long passed = (System.currentTimeMillis() - host.getLastActivitySessionTime());
			if (passed >= screenOffTimeoutMs) {
				activity.releaseAlarmWakeLock();
				return;
			}

			startWakeTimer(screenOffTimeoutMs - passed);
		}

		@Override
		public void onEvent(Object e) {
			RsTimer timer = (RsTimer)e;
			onWakeTimerTick(timer);
		}

	};

	public MainAlarmController(MainFragment host) {
		this.host = host;
		alarmNotifier = new AlarmNotifier(host.getActivity());
		// Reads the system screen-off timeout in milliseconds, with -1 returned when the setting
		// is absent, which falls back to one minute.
		this.screenOffTimeoutMs = android.provider.Settings.System.getLong(getActivity().getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, -1);
		if (this.screenOffTimeoutMs == -1) {
			screenOffTimeoutMs = TimeUnit.MINUTES.toMillis(1);
		}
	}

	public boolean isAlarmServiceRunning() {
		return AlarmService.isRunning();
	}

	public void dispose() {
		if (CoreConfig.debug) {
			logMessage("dispose");
		}

		alarmNotifier.cancel();
		alarmNotifier.dispose();
		stopWakeTimer();
		unregisterReceiver2();
	}

	public void handleAlarmIntent2(Intent intent) {
		if (!HostApp.INSTANCE.isModelLoaded()) {
			throw new IllegalStateException("HostModel is not loaded yet");
		}

		if (!intent.hasExtra("_id")) {
			logMessage("handleAlarmIntent(), alarm intent has NO alarm instance id");
			return;
		}

		handleAlarmStart2(intent.getLongExtra("_id", -1));
	}

	public void handleAlarmInstance(AlarmProvider instance) {
		if (!HostApp.INSTANCE.isModelLoaded()) {
			throw new IllegalStateException("HostModel is not loaded yet");
		}

		handleAlarmStart2(instance.id);
	}

	private void logMessage(String message, Object... args) {
		AlarmLog.log("MainAlarmController::" + message, args);
	}

	/**
	 * While an alarm rings, back is consumed: the alarm is ended only from its prompt.
	 */
	public boolean onBackPressed() {
		return alarmInstance != null;
	}

	public void silenceAlarm() {
		if (getActivity().isAlarmWakeLockHeld()) {
			getActivity().releaseAlarmWakeLock();
		}
	}

	/**
	 * Leaving the screen mid-alarm snoozes it with reason PAUSE and closes the prompt on the GL
	 * thread; with no alarm, only the timer and receiver are dropped.
	 */
	public void pauseAlarm() {
		stopWakeTimer();
		unregisterReceiver2();
		if (alarmInstance == null) {
			return;
		}

		snoozeAlarm("PAUSE");
		getAppHost().getGlThreadController().post(() -> finishAlarmPrompt());
	}

	/**
	 * Handles an ALARM_DONE broadcast by clearing the instance, closing the prompt, cancelling the
	 * notification and releasing the wake lock, without sending a state change of its own.
	 */
	private void handleAlarmDone(Intent intent) {
		logMessage("onAlarmDone: %s", intent.getStringExtra("reason"));
		unregisterReceiver2();
		if (alarmInstance == null) {
			logMessage("MainAlarmController", "onAlarmDone: NO current alarm running!");
			return;
		}
		alarmInstance = null;
		getAppHost().getGlThreadController().post(() -> finishAlarmPrompt());
		alarmNotifier.cancel();
		if (getActivity().isAlarmWakeLockHeld()) {
			getActivity().releaseAlarmWakeLock();
		}
	}

	private void registerReceiver() {
		if (alarmReceiver != null) {
			return;
		}
		logMessage("registerReceiver");
		alarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("deskclock.ALARM_DONE".equals(action)) {
					handleAlarmDone(intent);
				}
			}
		};

		IntentFilter filter = new IntentFilter("deskclock.ALARM_DONE");
		// Not exported, so the receiver hears only broadcasts sent from within the app.
		ContextCompat.registerReceiver(host.requireActivity(), alarmReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private MainActivity getActivity() {
		return (MainActivity)host.getActivity();
	}

	private AndroidWindow getAppHost() {
		return host.getWin();
	}

	private void handleAlarmStart2(long alarmInstanceId) {
		// The receiver is registered before the lookup, so it stays registered even when the id
		// matches no alarm.
		registerReceiver();
		alarmInstance = AlarmProvider.findById(getActivity().getContentResolver(), alarmInstanceId);
		logMessage("handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
		if (alarmInstance == null) {
			return;
		}

		AndroidUtil.assertNotNull(getAppHost().getGlThreadController(), "GL thread controller is null");

		// The notification is shown even when the GL thread is not ready; in that case only the
		// prompt is skipped, and the failure goes to the crash reporter.
		getActivity().runOnUiThread(() -> showAlarmNotification());

		if (!getAppHost().isGlThreadReady()) {
			CrashReporter.Companion.recordException(new IllegalStateException("GL thread is not ready yet"));
			return;
		}

		getAppHost().getGlThreadController().post(() -> attachAlarmPrompt());
	}

	private void showAlarmNotification() {
		alarmNotifier.show(alarmInstance);
	}

	private void attachAlarmPrompt() {
		if (host.isHandlesBack()) {
			return;
		}
		AlarmScreen screen = getAppHost().getAndroidGlView().getStage().getAlarmScreen();
		screen.promptEvent.add(alarmPromptListener);
		screen.start();
	}

	private void finishAlarmPrompt() {
		if (host.isHandlesBack()) {
			return;
		}

		AlarmScreen screen = getAppHost().getAndroidGlView().getStage().getAlarmScreen();
		if (!screen.isFinished()) {
			screen.finish();
		}
	}

	private void dismissAlarmInstance(String reason) {
		logMessage("dismissAlarm()");
		ThreadChecker.check();
		alarmNotifier.cancel();
		// The intent is built before alarmInstance is cleared because it needs the instance; 7 is
		// the state code passed for a dismiss.
		Intent data = AlarmStateManager.createStateChangeIntent(
			getActivity().getApplicationContext(),
			"DISMISS_" + reason,
			alarmInstance,
			7
		);
		alarmInstance = null;
		getActivity().sendBroadcast(data);
		if (getActivity().isAlarmWakeLockHeld()) {
			// Dismissing keeps the screen awake only until the screen-off timeout of inactivity
			// has passed, after which the wake timer releases the lock.
			startWakeTimer(screenOffTimeoutMs);
		}
	}

	private void snoozeAlarm(String reason) {
		logMessage("snoozeAlarm: %s", reason);
		ThreadChecker.check();
		alarmNotifier.cancel();
		// Unlike dismiss, snooze releases the wake lock at once; 4 is the state code passed for a
		// snooze.
		if (getActivity().isAlarmWakeLockHeld()) {
			getActivity().releaseAlarmWakeLock();
		}

		Intent data = AlarmStateManager.createStateChangeIntent(
			getActivity().getApplicationContext(),
			"SNOOZE_" + reason,
			alarmInstance,
			4
		);
		alarmInstance = null;
		getActivity().sendBroadcast(data);
	}

	private void startWakeTimer(long ms) {
		logMessage("startWakeTimer: %d sec", ms / 1000L);
		// Any running timer is stopped first, so at most one is pending.
		stopWakeTimer();
		wakeTimer = new RsTimer(ms, 1);
		wakeTimer.getTickEvent().add(wakeTimerListener);
		wakeTimer.start();
	}

	private void stopWakeTimer() {
		if (wakeTimer != null) {
			logMessage("stopWakeTimer");
			wakeTimer.cancel();
			wakeTimer.getTickEvent().remove(wakeTimerListener);
			wakeTimer = null;
		}
	}

	private void unregisterReceiver2() {
		if (alarmReceiver == null) {
			return;
		}
		logMessage("unRegisterReceiver");
		host.getActivity().unregisterReceiver(alarmReceiver);
		alarmReceiver = null;
	}
}
