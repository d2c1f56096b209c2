/*
 * Keeps an ongoing status-bar notification in sync with a private moment model holder for the home
 * location. start() builds the model, registers a broadcast receiver and listeners for app events,
 * options and remote config, sets up weather refresh, and posts the first notification. stop()
 * undoes those steps and cancels the notification. Option, theme, moment, timer and broadcast
 * events lead to updateNotification(), which rebuilds the notification through OngoingNotification
 * and re-posts it under the shared static notificationId. postStubNotification() posts a minimal
 * placeholder under the same id without touching the model.
 */
package yo.notification.ongoing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import rs.core.CoreConfig;
import rs.core.android.AndroidAssertKt;
import rs.core.context.AppContext;
import rs.core.event.DeltaEvent;
import rs.core.event.Event;
import rs.core.event.EventListener;
import rs.core.event.ObjectEventListener;
import rs.core.service.Analytics;
import rs.core.service.CrashReporter;
import rs.core.system.DeviceInfo;
import rs.core.time.Moment;
import rs.core.time.RsTimer;
import rs.core.time.TimeUtil;
import rs.lib.AppLog;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;

import yo.app.R;
import yo.core.location.LocationInfo;
import yo.core.location.LocationSelector;
import yo.core.location.moment.MomentDelta;
import yo.core.location.moment.MomentModel;
import yo.core.location.weather.CurrentWeatherProvider;
import yo.core.location.weather.ForecastWeather;
import yo.core.location.weather.LocationWeatherManager;
import yo.core.location.weather.WeatherUpdater;
import yo.core.options.GeneralOptions;
import yo.core.weather.WeatherManager;
import yo.core.weather.WeatherRequest;
import yo.core.weather.cache.WeatherCacheLoadTask;
import yo.host.HostApp;
import yo.host.model.options.HostOptions2;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;

public class OngoingNotificationController {
	/**
	 * Computed once at class load and shared by cancel, build and stub posting, so each post
	 * replaces the same system notification instead of adding another.
	 */
	public static int notificationId = computeNotificationId();
	/**
	 * Static, so it tracks the system notification across instances: set after every notify() and
	 * cleared by cancelNotification.
	 */
	public static boolean posted = false;

	private static boolean idLogged = false;
	private static String tag = "OngoingNotificationController";
	private Context context;
	private Notification notification;
	private MomentModelHolder model;
	public Boolean started = Boolean.FALSE;
	private boolean paused = false;
	/**
	 * Created in start() with a 300000 ms delay and started only by onForecastItemSelected; its
	 * tick handler onResetToLive returns the clock to live time.
	 */
	private RsTimer updateTimer;
	/**
	 * Id of the last selected forecast item, taken from the intent extra; reset to 0 when the
	 * clock returns to live.
	 */
	private int forecastItemId = 0;
	/**
	 * Cached by ensureChannel, so the channel is registered at most once per controller.
	 */
	private NotificationChannel channel;
	private RsTimer minuteTimer;
	/**
	 * Wall time of the previous minute tick; 0 means no tick has happened yet, which skips the
	 * missed-tick check.
	 */
	long lastTickTime = 0;

	/**
	 * Offsets the version code by 30, e.g. version code 1234 gives 30 + 1234 = 1264. A negative
	 * code falls back to 30 and is reported under strict checks. The idLogged flag limits the log
	 * line to one per process.
	 */
	private static int computeNotificationId() {
		long versionCode = DeviceInfo.INSTANCE.getVersionCode();
		int id = 30 + (int) versionCode;
		if (versionCode < 0) {
			id = 30;
		}
		if (!idLogged) {
			AppLog.logFormattedTagged(tag, "buildNotificationId: vc=%d, nid=%d", versionCode, id);
			idLogged = true;
		}
		if (CoreConfig.strictChecks && versionCode < 0) {
			CrashReporter.recordException(new IllegalStateException("Invalid version code - " + versionCode));
		}
		return id;
	}

	/**
	 * Static so it works without a controller: cancels by the shared id and clears posted.
	 */
	public static void cancelNotification(Context context) {
		if (OngoingNotificationService.debugEnabled) {
			AppLog.logTagged(tag, "cancelNotification()");
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
		posted = false;
	}

	public OngoingNotificationController() {
		context = AppContext.getContext();
	}

	/**
	 * Used for channel creation, both builders and block-state filtering. A different id names a
	 * different channel, and user settings stay with the old id.
	 */
	public static final String NOTIFICATION_PRIMARY_CHANNEL_ID = "prima";

	/**
	 * Registers a silent channel with default importance (no badge, sound or vibration), named
	 * from a string resource. Reached only through ensureChannel, which skips API levels below 26,
	 * where channels do not exist.
	 */
	private NotificationChannel createChannel() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String name = context.getResources().getString(R.string.temperature_in_status_bar);
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_PRIMARY_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setShowBadge(false);
		channel.setSound(null, null);
		channel.setVibrationPattern(null);
		manager.createNotificationChannel(channel);
		return channel;
	}

	private ObjectEventListener onMinuteTick = e -> onMinuteTick((RsTimer) e);

	/**
	 * Diagnostics only: logs when a tick comes more than 120000 ms after the previous one. For
	 * example, ticks at 10:00 and 10:05 log a delay of 5 min.
	 */
	private void onMinuteTick(RsTimer e) {
		long t = TimeUtil.getCurrentTime();
		if (lastTickTime != 0 && t > lastTickTime + 120000L) {
			AppLog.logSevere("tick missed, delay " + (t - lastTickTime) / TimeUtil.MINUTE + " min");
		}
		lastTickTime = t;
		AppLog.logDebugMessage(TimeUtil.formatTime(t) + ", notification.testTick()");
	}

	private ObjectEventListener onOptionsChanged = e -> onOptionsChange((Event) e);

	private void onOptionsChange(Event e) {
		AppLog.logTagged(tag, "onOptionsChange()");
		updateNotification();
	}

	/**
	 * Registered in start() and unregistered in stop(); every intent goes to onBroadcastIntent.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebugMessage("onReceive: intent=" + intent);
			onBroadcastIntent(intent);
		}
	};

	/**
	 * Dispatches on the action. App-level and channel-level unblocking both rebuild the
	 * notification, and blocking is ignored. The app-block branch does not return, but the channel
	 * check that follows cannot match the same action.
	 */
	private void onBroadcastIntent(Intent intent) {
		AppLog.logTagged(tag, "onBroadcastIntent()");
		String action = intent.getAction();
		/**
		 * Update notification intent.
		 */
		if ("yo.notification.UPDATE".equals(action)) {
			HostApp.pendingFlag = false;
			updateNotification();
			return;
		}
		if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
			onForecastItemSelected(intent);
			return;
		}
		if (NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED.equals(action)) {
			boolean state = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
			if (!state) {
				// unblocked, update notification state
				updateNotification();
			}
		}
		if (NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED.equals(action)) {
			String channelId = intent.getStringExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID);
			boolean blocked = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
			// Only the primary channel is relevant; block changes on other channels are ignored.
			if (NOTIFICATION_PRIMARY_CHANNEL_ID.equals(channelId)) {
				if (!blocked) {
					updateNotification();
				}
			}
		}
	}

	/**
	 * @return if returns true on some error and need to finish the event
	 */
	private boolean onForecastItemSelected(Intent intent) {
		// Moves the holder's clock according to the extras. A non-zero date forces day mode on
		// that date; otherwise a non-zero time sets the local time; otherwise the clock goes back
		// to live. Returns true after reporting a missing locationId or extra_item_id;
		// onBroadcastIntent ignores the result.
		long myTime = System.currentTimeMillis();
		AppLog.logTagged(tag, "onForecastItemSelectedAction()");
		String locationId = intent.getStringExtra("locationId");
		AndroidAssertKt.assertNotNull(locationId, "Ouch!");
		if (locationId == null) {
			CrashReporter.recordException(new IllegalArgumentException("location id NOT set"));
			return true;
		}
		// A parse result of 0 is treated below as not provided.
		long date = TimeUtil.parseDate(intent.getStringExtra("date"));
		long time = TimeUtil.parseTime(intent.getStringExtra("time"));
		Moment moment = model.getClock();
		if (date != 0) {
			// Day start is forced when the date falls on a different day from the clock's local
			// time, or when the clock is not in its day part.
			if (TimeUtil.dayDifference(moment.getLocalTimeMs(), date) != 0 || !"day".equals(moment.getDayPart())) {
				// force day mode
				moment.setDayStart(date);
			}
		} else if (time != 0){
			if (moment.getShiftedGmt() != time) {
				moment.setLocalTime(time);
			}
		} else {
			if (!moment.isLive()) {
				moment.setLive();
			}
		}
		AndroidAssertKt.assertTrue(intent.hasExtra("extra_item_id"), "Ouch!");
		if (!intent.hasExtra("extra_item_id")) {
			CrashReporter.recordException(new IllegalArgumentException("onIntent: selected item id missing"));
			return true;
		}
		// -1 is returned only if the extra, already known to exist, is not an int; the assertion
		// below flags that case.
		this.forecastItemId = intent.getIntExtra("extra_item_id", -1);
		AndroidAssertKt.assertCondition(this.forecastItemId != -1, "Ouch!");

		moment.notifyChanged();
		if (AppLog.logDetailed) {
			AppLog.logTagged(tag, "onIntent: finished in " + (System.currentTimeMillis() - myTime) + " ms");
		}
		// A non-live clock restarts the five-minute timer through cancel and start, so each new
		// selection pushes back the return to live. A live clock needs no reset, so a running
		// timer is stopped.
		if (!moment.isLive()) {
			updateTimer.cancel();
			updateTimer.start();
		} else {
			if (updateTimer.isRunning()) {
				updateTimer.stop();
			}
		}
		updateNotification();
		return false;
	}

	/**
	 * Wraps a NullPointerException thrown by build(); updateNotification reports it and does not
	 * propagate it.
	 */
	private class NotificationBuildException extends Exception {
	}

	/**
	 * On API 26 and above, creates the channel on the first call; later calls return at once
	 * because the field is cached.
	 */
	private void ensureChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channel != null) {
			return;
		}

		channel = createChannel();
	}

	/**
	 * On devices flagged by DeviceProfile, reads the notification's extraNotification field by
	 * reflection and calls setCustomizedIcon(true) on it. Any reflection failure is swallowed and
	 * leaves the notification unchanged.
	 */
	private void setMiuiCustomizedIcon(Notification notification) {
		if (DeviceProfile.isXiaomi) {
			try {
				Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");
				Object extraNotification = extraNotificationField.get(notification);
				Class<?> MiuiNotificationClass = Class.forName("android.app.MiuiNotification");
				MiuiNotificationClass.getMethod("setCustomizedIcon", boolean.class).invoke(extraNotification, Boolean.TRUE);
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Returns null without posting while RsSystemContext.statusMessage is set. Otherwise it builds
	 * an ongoing notification that alerts once and is not auto-cancelled, lets OngoingNotification
	 * fill its content from the model, posts it, and records whether system or channel blocking
	 * hides it.
	 */
	private Notification buildNotification() throws NotificationBuildException {
		if (RsSystemContext.statusMessage != null) {
			return null;
		}
		long millis = System.currentTimeMillis();
		Notification notification;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder b = new NotificationCompat.Builder(context, NOTIFICATION_PRIMARY_CHANNEL_ID);
		// High priority when the temperature-in-status-bar option is on, minimum otherwise. On API
		// 26 and above the channel's importance takes the place of this priority.
		int priority = HostOptions2.temperatureInStatusBar.isEnabled() ? Notification.PRIORITY_HIGH : Notification.PRIORITY_MIN;
		int sdkVersion = Build.VERSION.SDK_INT;
		b.setPriority(priority);
		b.setCategory(Notification.CATEGORY_STATUS);
		if (sdkVersion >= 26) {
			// API 26
			b.setChannelId(NOTIFICATION_PRIMARY_CHANNEL_ID);
		}

		int visibility = HostOptions2.isShowOnLockScreen()? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET;
		b.setVisibility(visibility);

		// Where grouping is supported, the notification is the summary of its own group "ongoing".
		if (AndroidAssertKt.isGroupingSupported()) {
			b.setGroup("ongoing");
			b.setGroupSummary(true);
		}

		OngoingNotification ongoing = new OngoingNotification(context, model);
		ongoing.setBigContentEnabled(HostOptions2.isShowForecast());
		// Passes the selected forecast item id, which is 0 after a reset to live.
		ongoing.setVisibleItemCount(forecastItemId);
		ongoing.updateNotification(b);

		b.setAutoCancel(false);
		b.setOnlyAlertOnce(true);
		b.setOngoing(true);
		// The NullPointerException is converted so that updateNotification can report it while the
		// notification field keeps the previous notification.
		try {
			notification = b.build();
		} catch (NullPointerException e) {
			throw new NotificationBuildException();
		}
		setMiuiCustomizedIcon(notification);

		if (AppLog.logDetailed) {
			long ms = System.currentTimeMillis() - millis;
			AppLog.logTagged(tag, "updateNotification: finished in " + ms + " ms");
		}

		boolean sysEnabled = AndroidAssertKt.areNotificationsEnabled(context);
		boolean channelEnabled = AndroidAssertKt.isChannelEnabled(context, NOTIFICATION_PRIMARY_CHANNEL_ID);
		boolean enabled = sysEnabled && channelEnabled;
		// Acts only when the stored flag differs from the current state. Example: stored false and
		// now blocked resets the offer and stores true; stored true and now enabled logs the
		// recovery and stores false.
		if (HostOptions2.isTemperatureNotificationMissing() != !enabled) {
			if (!enabled) {
				GeneralOptions.resetOfferLaunch("temperatureNotificationMissing");
			} else {
				Analytics.logEvent("temperature_notification_recovered", null);
			}
			HostOptions2.setTemperatureNotificationMissing(!enabled);
		}

		millis = System.currentTimeMillis();
		AppLog.logTagged(tag, "notification posted, temperature=\"" + ongoing.getTemperature() + "\"");
		// When the option is off, posting still happens; the mismatch is only asserted and
		// reported.
		AndroidAssertKt.assertTrue(HostOptions2.isShowOngoing(), "Disabled!");
		if (!HostOptions2.isShowOngoing()) {
			CrashReporter.recordException(new RuntimeException("Notification is disabled in settings"));
		}
		// Re-posting under the same id updates the existing notification in place.
		manager.notify(notificationId, notification);
		posted = true;

		if (AppLog.logDetailed) {
			long ms = System.currentTimeMillis() - millis;
			AppLog.logTagged(tag, "notificationManager.notify() finished in " + ms + " ms");
		}
		return notification;
	}

	public MomentModelHolder getModel() {
		return model;
	}

	/**
	 * Posts a placeholder at minimum priority with secret visibility, built from a fixed layout
	 * and icon, so it does not need the model. It is kept in the notification field until the next
	 * updateNotification overwrites it.
	 */
	public Notification postStubNotification() {

		ensureChannel();

		if (OngoingNotificationService.debugEnabled) {
			AppLog.logTagged(tag, "postInitialStubNotification()");
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder b = new NotificationCompat.Builder(context, NOTIFICATION_PRIMARY_CHANNEL_ID);
		int sdkVersion = Build.VERSION.SDK_INT;
		b.setPriority(Notification.PRIORITY_MIN);
		b.setCategory(Notification.CATEGORY_STATUS);
		b.setVisibility(Notification.VISIBILITY_SECRET);
		b.setAutoCancel(false);
		b.setOnlyAlertOnce(true);
		b.setOngoing(true);
		if (sdkVersion >= 26) {
			// API 26
			b.setChannelId(NOTIFICATION_PRIMARY_CHANNEL_ID);
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
		b.setContent(views);
		b.setSmallIcon(R.drawable.ic_yowindow_transparent);
		b.setContentTitle("YoWindow");
		b.setContentText("");

		Notification notification = b.build();
		manager.notify(notificationId, notification);
		posted = true;
		this.notification = notification;
		return notification;
	}

	/**
	 * Returns the current notification if already started. Setup order: model; receiver and
	 * app-event listeners; home location; moment listener; weather settings; channel and first
	 * post; then the reset timer, option and config listeners, and the minute timer.
	 */
	public Notification start() {
		if (started) return notification;

		started = Boolean.TRUE;
		if (OngoingNotificationService.debugEnabled) {
			AppLog.logTagged(tag, "start()");
		}
		if (RsSystemContext.statusMessage != null) {
			return null;
		}
		// A model left over from an earlier run that stop() did not clear is treated as misuse.
		if (model != null) throw new RuntimeException("OngoingNotificationController already started");

		model = new MomentModelHolder();
		LocationSelector location = model.getLocation();
		LocationWeatherManager manager = location.weatherLocation;
		CurrentWeatherProvider current = manager.getCurrent();
		ForecastWeather forecast = manager.getForecast();

		MomentModel momentModel = model.getMoment();

		IntentFilter filter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
		filter.addAction("yo.notification.UPDATE");
		filter.addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED);
		filter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED);
		ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		HostApp.screenOnEvent.addListener(onScreenOn);
		HostApp.screenOffEvent.addListener(onLimitDelayChanged);
		HostApp.nightModeChangedEvent.addListener(onThemeChanged);

		location.selectLocationAsync("#home");
		location.publishPending();

		momentModel.pauseValidation();

		momentModel.changes.addListener(onMomentChanged);

		// Forced cache loads for current weather and forecast run only when a foreground service
		// is allowed and the remote flag is on.
		boolean scheduleDownloads = AndroidAssertKt.foregroundServiceAllowed && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");

		boolean skipWeatherLoad = CoreConfig.skipWeatherLoad;
		if (!skipWeatherLoad) {
			if (scheduleDownloads) {
				WeatherManager weatherManager = WeatherManager.INSTANCE;
				WeatherRequest currentRequest = weatherManager.createWeatherRequest(location.getCurrentLocationId(), "current");
				WeatherCacheLoadTask currentTask = new WeatherCacheLoadTask(currentRequest);
				currentTask.setForceLoad(true);
				currentTask.start();

				WeatherRequest forecastRequest = weatherManager.createWeatherRequest(location.getCurrentLocationId(), "forecast");
				WeatherCacheLoadTask forecastTask = new WeatherCacheLoadTask(forecastRequest);
				forecastTask.setForceLoad(true);
				forecastTask.start();
			}

			// True when aggressive background download is allowed or the scheduling flag is off.
			// For example, flag on and aggressive download off gives false. This value drives
			// current.setSuspended and, together with the forecast option, forecast.setActive.
			boolean weatherRequestAllowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() || !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
			WeatherUpdater c = current.getSync();
			c.setIntervals(WeatherUpdater.intervals);
			c.forceUpdate = true;
			current.setSuspended(weatherRequestAllowed);

			WeatherUpdater f = forecast.getCache();
			f.forceUpdate = true;
			f.setIntervals(WeatherUpdater.longIntervals);
			forecast.setActive(weatherRequestAllowed && HostOptions2.isShowForecast());
		}
		ensureChannel();
		updateNotification();

		updateTimer = new RsTimer(300000L, 1);
		updateTimer.getTickEvent().addListener(onResetToLive);

		YoModel.INSTANCE.getOptions().getOnChange().addListener(onOptionsChanged);

		YoModel.remoteConfig.getOnChange().addListener(onRemoteConfigChanged);
		minuteTimer = new RsTimer(TimeUtil.MINUTE);
		minuteTimer.getTickEvent().addListener(onMinuteTick);
		minuteTimer.start();

		return notification;
	}

	/**
	 * Recomputes the weather switches from the aggressive-download flag alone. start() also
	 * considers the scheduling flag.
	 */
	private EventListener onRemoteConfigChanged = new EventListener() {
		@Override
		public void onEvent() {
			LocationWeatherManager wm = getModel().getLocation().weatherLocation;
			CurrentWeatherProvider current = wm.getCurrent();
			ForecastWeather forecast = wm.getForecast();
			boolean allowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
			current.setSuspended(allowed);
			forecast.setActive(allowed && HostOptions2.isShowForecast());
		}
	};

	/**
	 * Reports and returns when there is no model. Otherwise it cancels the notification, detaches
	 * the moment listener, turns off current-weather suspension and the forecast, disposes the
	 * model, unregisters the receiver and all listeners, and stops and drops both timers. Once
	 * model is null, start() can run again.
	 */
	public void stop() {
		AppLog.logTagged(tag, "stop()");
		if (model == null) {
			CrashReporter.recordMessage("model=null");
			return;
		}
		if(!started) return;

		started = Boolean.FALSE;
		cancelNotification(context);
		notification = null;
		LocationWeatherManager weatherLocation = model.getLocation().weatherLocation;
		CurrentWeatherProvider current = weatherLocation.getCurrent();
		ForecastWeather forecast = weatherLocation.getForecast();


		model.getMoment().changes.removeListener(onMomentChanged);

		current.setSuspended(false);
		forecast.setActive(false);

		model.dispose();
		model = null;
		context.unregisterReceiver(receiver);

		HostApp.screenOnEvent.removeListener(onScreenOn);
		HostApp.screenOffEvent.removeListener(onLimitDelayChanged);
		HostApp.nightModeChangedEvent.removeListener(onThemeChanged);
		YoModel.INSTANCE.getOptions().getOnChange().removeListener(onOptionsChanged);

		YoModel.remoteConfig.getOnChange().removeListener(onRemoteConfigChanged);
		updateTimer.getTickEvent().removeListener(onResetToLive);
		updateTimer.stop();
		updateTimer = null;
		minuteTimer.getTickEvent().removeListener(onMinuteTick);
		minuteTimer.stop();
		minuteTimer = null;
	}

	/**
	 * If the build fails, the failure is reported and the field keeps the previous notification;
	 * an active status message sets it to null.
	 */
	public void updateNotification() {
		try {
			notification = buildNotification();
		} catch (NotificationBuildException e) {
			CrashReporter.recordException(e);
		}
	}

	/**
	 * Ignores deltas with no all, weather, day or location change. Otherwise it copies the
	 * alternate-clock flag and the time zone from the moment model's clock to the holder's own
	 * clock, notifies, and rebuilds.
	 */
	private ObjectEventListener onMomentChanged = new ObjectEventListener() {
		public void handleMomentDelta(Event e) {
			MomentDelta delta = (MomentDelta) ((DeltaEvent) e).delta;
			AppLog.logTagged(tag, "onMomentModelChange(), delta...\n" + delta);
			if (!delta.getAllChanged() && !delta.getWeatherChanged() && !delta.getDayChanged() && delta.getLocationDelta() == null) {
				return;
			}
			MomentModel moment = getModel().getMoment();
			Moment current = moment.getClock();
			Moment momentOnScreen = getModel().getClock();
			momentOnScreen.setAlternateClock(current.isAlternateClock());
			momentOnScreen.setTimeZone(current.getTimeZone());
			momentOnScreen.notifyChanged();
			updateNotification();
		}

		@Override
		public void onEvent(Object event) {
			handleMomentDelta((Event) event);
		}
	};

	/**
	 * Runs when the five-minute timer fires: clears the forecast selection, returns the holder's
	 * clock to live time and rebuilds.
	 */
	private final ObjectEventListener onResetToLive = new ObjectEventListener() {
		public void handleResetToLiveTick(RsTimer e) {
			AppLog.logTagged(OngoingNotificationController.tag, "onResetToLiveTick()");
			forecastItemId = 0;
			Moment moment = getModel().getClock();
			moment.setLive();
			moment.notifyChanged();
			updateNotification();
		}

		@Override
		public void onEvent(Object event) {
			handleResetToLiveTick((RsTimer) event);
		}
	};

	/**
	 * On screen on, sets the current weather's max age to 0, sets the forecast request time to 0
	 * when the forecast is shown, and starts load tasks for providers that are limited in the
	 * background.
	 */
	private EventListener onScreenOn = new EventListener() {
		public void onEvent() {
			LocationSelector model = getModel().getLocation();
			LocationInfo locationInfo = model.getCurrentInfo();
			AppLog.logDebugMessage("OngoingNotificationController.onScreenOn(), location: " + locationInfo.getId() + ", (" + locationInfo.getFormattedName() + ")");
			AppLog.logDebugMessage("GeoLocationInfo.locationId=" + YoModel.INSTANCE.getLocationManager().getGeoLocationInfo().getLocationId());
			CurrentWeatherProvider current = model.weatherLocation.getCurrent();
			current.setMaxAge(0);
			if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getProvider())) {
				current.createWeatherTask(true, 300000L, false).start();
			}
			if (HostOptions2.isShowForecast()) {
				ForecastWeather forecast = model.weatherLocation.getForecast();
				forecast.setRequestTime(0);
				if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getProvider())) {
					forecast.createLoadTask(true, 300000L, false).start();
				}
			}
		}
	};

	/**
	 * Rebuilds so the notification picks up the changed night-mode state.
	 */
	private EventListener onThemeChanged = new EventListener() {
		public void onEvent() {
			AppLog.logTagged(OngoingNotificationController.tag, "onDeviceThemeChanged()");
			updateNotification();
		}
	};
	/**
	 * Registered on screen off. For providers limited in the background, it applies the remote
	 * limit_background_weather_delay_ms as the current weather's max age and the forecast's
	 * request time. onScreenOn sets both back to 0.
	 */
	private EventListener onLimitDelayChanged = new EventListener() {
		public void onEvent() {
			long delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
			CurrentWeatherProvider current = getModel().getLocation().weatherLocation.getCurrent();
			if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getProvider())) {
				current.setMaxAge(delay);
			}
			if (HostOptions2.isShowForecast()) {
				ForecastWeather forecast = getModel().getLocation().weatherLocation.getForecast();
				if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getProvider())) {
					forecast.setRequestTime(delay);
				}
			}
		}
	};
}
