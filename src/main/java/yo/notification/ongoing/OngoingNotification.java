/*
 * Builds an ongoing weather notification from a shared MomentModelHolder, which supplies the
 * current location, the clock and the current weather. The constructor wires a
 * NotificationRenderer with PendingIntent factories for forecast cells and sizes it to the screen.
 * updateNotification is the entry point: it fills a collapsed view through createStandardViews and
 * fillWeatherViews, and picks the small icon from the temperature through getIconName. When big
 * content is on, it also builds the renderer's forecast view and inserts a current-weather
 * section. The configureVisible and bigContentEnabled flags are instance state that these steps
 * read, so the setters must run before updateNotification.
 */
package yo.notification.ongoing;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import rs.core.CoreConfig;
import rs.core.Platform;
import rs.core.locale.LocalizedStrings;
import rs.core.time.TimeUtil;
import rs.core.unit.UnitConverter;
import rs.core.unit.UnitLabels;
import rs.core.unit.UnitSystem;
import rs.core.unit.UnitSystems;
import rs.core.util.StringUtil;
import rs.lib.AppLog;
import rs.lib.RsSystemContext;
import rs.lib.android.util.ContextUtils;
import rs.lib.android.util.DimenUtil;
import rs.lib.android.util.PendingIntents;
import rs.lib.util.ScreenUtils;

import yo.activity.ActivityIntents;
import yo.app.R;
import yo.core.AppBuild;
import yo.core.StoreType;
import yo.core.location.LocationInfo;
import yo.core.location.LocationManager2;
import yo.core.location.LocationSelector;
import yo.core.location.moment.MomentModel;
import yo.core.options.GeneralOptions;
import yo.core.weather.CurrentWeather;
import yo.core.weather.WeatherIconCodes;
import yo.core.weather.WeatherText;
import yo.core.weather.WeatherTextFormatter;
import yo.core.weather.part.Precipitation;
import obralio.FloatDataEntity;
import yo.core.weather.part.WindPart;
import yo.host.HostApp;
import yo.host.model.options.HostOptions2;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.mp.model.YoModel;
import yo.lib.widget.utils.RemoteViewHelper;
import yo.notification.NotificationTheme;
import yo.os.resources.ColorIds;
import yo.os.resources.DimenIds;
import yo.ui.subscription.SubscriptionNavigator;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.ForecastPendingIntents;

/**
 * Build one instance for a holder, set its flags and item count, then call updateNotification on
 * each refresh. Every read of weather and location goes to the holder at call time.
 */
public class OngoingNotification {
    private final Context context;
    /**
     * Resolved once from the stored theme in the constructor, so a later theme change only shows
     * up in a new instance.
     */
    private final NotificationTheme colorScheme;
    /**
     * Draws the expanded forecast grid; it gets its width, column count and item count here, and
     * setVisibleItemCount forwards to it.
     */
    private NotificationRenderer notificationRenderer;

    /**
     * Read by fillWeatherViews below API 31 only; updateCurrentWeatherSection sets it true for its
     * own fill and then false.
     */
    private boolean configureVisible;
    /**
     * When false, updateNotification uses a second standard view as big content on API 24+ instead
     * of the forecast grid.
     */
    private boolean bigContentEnabled;
    protected MomentModelHolder weatherSource;

    public OngoingNotification(Context context, MomentModelHolder weatherSource) {
        this.context = context;
        this.weatherSource = weatherSource;
        this.colorScheme = NotificationTheme.of(HostOptions2.getTheme());

        // Builds tap targets for renderer cells. A today cell opens the subscription screen on a
        // free license, or else the location's detail for that date. Any other cell sends a
        // package-scoped broadcast.
        ForecastIntentFactory intentFactory = new ForecastIntentFactory() {
            @Override
            public PendingIntent createIntent(int version, boolean today, LocationInfo info, long time) {
                if (today) {
                    if (OngoingNotification.this.isFreeLicense()) {
                        return createSubscriptionPendingIntent(context);
                    }

                    return OngoingNotification.this.createDetailPendingIntent(time, getItemId(version));
                }

                // Broadcast carries the current location id, the raw cell index as extra_item_id
                // and the formatted date; the receiver is registered elsewhere for this action.
                Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
                intent.setPackage(context.getPackageName());
                intent.putExtra("locationId", OngoingNotification.this.weatherSource.getLocation().getCurrentLocationId());
                intent.putExtra("extra_item_id", version);
                intent.putExtra("date", TimeUtil.formatDate(time));
                // Request code getItemId(version) is index + 1, so each cell gets its own
                // PendingIntent; with the same code and an equal intent, FLAG_UPDATE_CURRENT would
                // only replace the extras of one shared intent.
                return PendingIntents.getBroadcast(context, getItemId(version), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            public PendingIntent createSubscriptionPendingIntent(Context context) {
                Intent intent = SubscriptionNavigator.getSubscriptionIntent(context, 2);
                // Fixed request code 31 keeps this activity intent apart from the other fixed
                // codes used here (30, 32, 42).
                return PendingIntents.getActivity(context, 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        };
        // Forwards every renderer request to createForecastItemIntent, passing its second argument
        // on as the todayItem flag.
        ForecastPendingIntents pendingIntents = (version, temperatureText, infoList, time) -> {
            return OngoingNotification.this.createForecastItemIntent(version, temperatureText, infoList, time);
        };

        WidgetStyle config = createLayoutConfig();

        this.notificationRenderer = new NotificationRenderer(context, weatherSource.getLocation(), weatherSource.getClock(), config, intentFactory, pendingIntents);
        // The license state is copied into the renderer once here; isFreeLicense is checked again
        // on each intentFactory call.
        this.notificationRenderer.setFreeLicense(this.isFreeLicense());

        // The width is worked out in dp, then turned into px. For example, a 400dp shortest side
        // stays 400dp on a phone but becomes round(400 * 0.55) = 220dp where the large_screen flag
        // is set.
        int screenWidth = ScreenUtils.getShortestSideDp(context);
        if (context.getResources().getBoolean(R.bool.large_screen)) {
            screenWidth = Math.round(screenWidth * 0.55f);
        }
        screenWidth = DimenUtil.dpToPxRounded(context, screenWidth);

        // On API 31+, 48dp is taken off each side. At density 2, an 800px width loses 2 * 96 =
        // 192px and ends at 608px.
        if (Build.VERSION.SDK_INT >= 31) {
            int insetPx = 48;
            int insets = 2 * DimenUtil.dpToPxRounded(context, insetPx);
            screenWidth -= insets;
        }

        this.notificationRenderer.setWidth(screenWidth);
        // The grid is laid out for 8 columns within the width set just above.
        this.notificationRenderer.setColumnCount(8);
    }


    /**
     * Asks the license manager on each call, so the result follows license changes without
     * rebuilding.
     */
    private boolean isFreeLicense() {
        return YoModel.INSTANCE.getLicenseManager().isFree();
    }

    /**
     * Opens the current location at the formatted time. The LocationInfo argument only reaches
     * putLocationExtras, and the request code is 20 + itemId, which keeps each cell's intent
     * distinct.
     */
    private PendingIntent createForecastItemIntent(int itemId, boolean todayItem, LocationInfo locationInfo, long time) {
        String formatTime = TimeUtil.formatTime(time);
        LocationSelector selector = this.weatherSource.getLocation();
        String locationId = selector.getCurrentLocationId();
        Intent intent = ActivityIntents.createLocationIntent(this.context, locationId, null, formatTime);
        this.putLocationExtras(intent, locationInfo, time);
        return PendingIntents.getActivity(this.context, getPendingRequestCode(itemId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The special action tells the main screen to start the background-location permission flow.
     */
    private PendingIntent createPermissionPendingIntent() {
        Intent intent = ActivityIntents.createMainIntent(context);
        intent.setAction("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION");
        // Shares code 32 with createOpenAppPendingIntent; the two are told apart only by this
        // intent's action.
        return PendingIntents.getActivity(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createOpenAppPendingIntent() {
        Intent intent = ActivityIntents.createMainIntent(context);
        return PendingIntents.getActivity(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the current location's detail for the date of time. The caller supplies the request
     * code, and intentFactory passes index + 1.
     */
    private PendingIntent createDetailPendingIntent(long time, int requestId) {
        LocationSelector selector = this.weatherSource.getLocation();
        String locationId = selector.getCurrentLocationId();
        String forecastDate = TimeUtil.formatDate(time);
        Intent intent = ActivityIntents.createLocationIntent(context, locationId, forecastDate, null);
        return PendingIntents.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Package-scoped broadcast with code 42. Tapping the refresh image triggers it while a
     * permission-related update is pending.
     */
    private PendingIntent createUpdatePendingIntent() {
        Intent intent = new Intent("yo.notification.UPDATE");
        intent.setPackage(this.context.getPackageName());
        return PendingIntents.getBroadcast(this.context, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps degrees to one of 16 arrow drawables of 22.5 degrees each. For 100 degrees, 16 * 100 /
     * 360 = 4.44, which truncates to 4 and gives "narrow_4"; 360 degrees gives 16 % 16 = 0, the
     * same arrow as 0.
     */
    private String getWindArrowName(float directionDegrees) {
        int known_slices = 16;
        int index = (int) (known_slices * directionDegrees / 360.0F) % known_slices;
        return "narrow_" + index;
    }

    private WidgetStyle createLayoutConfig() {
        WidgetStyle config = new WidgetStyle();
        config.showNow = true;
        config.iconSize = R.layout.forecast_notification_time_cell;
        config.rowHeight = R.layout.forecast_live_day_cell_layout;
        config.textSize = R.layout.forecast_day_cell_layout;
        config.transparentBackground = false;
        config.cellHeight = R.layout.forecast_notification_layout;
        config.dark = true;
        // Forces full opacity on the renderer's base color by OR-ing in an alpha of 0xff.
        config.backgroundColor = 0xff000000 | NotificationRenderer.baseColor;
        config.fontName = "color";
        String themeId = HostOptions2.getTheme();
        NotificationTheme theme = NotificationTheme.of(themeId);
        config.offerColor = theme.colorPrimary;
        config.iconColor = theme.colorTertiary;
        // Only the night theme switches the font name, to "colorBright".
        switch (themeId) {
            case "night":
                config.highlightColor = 0xff658aa4;
                config.fontName = "colorBright";
                break;
            case "day":
                config.highlightColor = 0xff658aa4;
                break;
            default:
                config.highlightColor = 0xff658aa4;
        }
        return config;

    }

    /**
     * True only when all of these hold: the device is on API 30 or newer, background location is
     * not granted, the current location id is "#home", and either some location is available or
     * the location service is off. fillWeatherViews and updateNotification both use it to decide
     * whether to show the permission prompt.
     */
    private boolean isBackgroundLocationMissing() {
        CoreConfig config = CoreConfig.INSTANCE;
        LocationManager2 locationManager = HostApp.INSTANCE.getModel().getLocationManager();
        String locationId = this.weatherSource.getLocation().getCurrentLocationId();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && "#home".equals(locationId) && (locationManager.isAnyLocationAvailable() || !locationManager.isLocationServiceEnabled());
    }

    /**
     * Fills one current-weather block in the order below: icon, rain chance, wind arrow, the two
     * text lines, temperature, configure button, background, permission banner and tap target.
     * createStandardViews and updateCurrentWeatherSection each call it on a fresh
     * notification_layout.
     */
    protected void fillWeatherViews(RemoteViews views) {
        MomentModel moment = this.weatherSource.getMoment();
        CurrentWeather weather = moment.getWeather();
        HostApp hostApp = HostApp.INSTANCE;
        // An icon id of -1 selects the app icon drawable name instead of a numbered weather icon.
        int iconId = hostApp.getModel().getWeatherDataCache().getIconId(weather, moment.hasPendingUpdates());
        String id = iconId != -1 ? "weather_icons_color_large_" + StringUtil.formatNumber(iconId) : "ic_yowindow";
        int unsupported = WeatherIconCodes.INSTANCE.getUnsupported();
        // An unsupported or missing icon hides both the icon and its background. INVISIBLE keeps
        // their space in the layout, so the text does not shift.
        boolean hasIcon = iconId != unsupported && iconId != -1;
        int resourceId = this.context.getResources().getIdentifier(id, "drawable", this.context.getPackageName());
        views.setImageViewResource(R.id.weather_icon, resourceId);
        views.setViewVisibility(R.id.weather_icon, hasIcon ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.weather_icon_background, hasIcon ? View.VISIBLE : View.INVISIBLE);

        Precipitation precipitation = weather.sky.getPrecipitation();
        float chance = precipitation.getProbability();
        // The chance is shown only when it is provided and not NaN. A probability of 0.35 rounds
        // to 35 and shows "35%"; otherwise the view is GONE.
        boolean hasChance = precipitation.isProvided() && !Float.isNaN(chance);
        views.setViewVisibility(R.id.precipitation_chance, hasChance ? View.VISIBLE : View.GONE);
        if (hasChance) {
            int percentage = Math.round(chance * 100);
            views.setTextViewText(R.id.precipitation_chance, percentage + "%");
            Integer rain = this.colorScheme.colorSecondary;
            if (rain != null) {
                views.setTextColor(R.id.precipitation_chance, rain);
            }
        }

        LocationSelector selector = this.weatherSource.getLocation();
        // Falls back to "?" when no location is selected, because getCurrentInfo is only read when
        // an id exists.
        String locationName = selector.getCurrentLocationId() != null ? selector.getCurrentInfo().getName() : "?";
        int color;
        if (colorScheme.themeId.equals("day")) {
            color = 0xcc000000;
        } else if (colorScheme.themeId.equals("default")) {
            this.context.getResources().getBoolean(ColorIds.color1);
            color = ContextUtils.resolveThemeAttributes(Platform.INSTANCE.getContext(), R.style.NotificationText, new int[]{android.R.attr.textColor}).top;
            if (color == 0) {
                color = 0xccffffff;
            }
        } else {
            color = 0xccffffff;
        }

        Color.alpha(color);

        // The arrow needs fresh weather and a direction that is provided and not marked unset. It
        // reuses getWindArrowName and looks the drawable up by name at run time.
        boolean hasWind = weather.hasWeather && !weather.isExpired() && weather.wind.getDirection().isProvided() && !weather.wind.getDirection().isUnset();
        if (hasWind) {
            float value = weather.wind.getDirection().getValue();
            String name = getWindArrowName(value);
            int iconId2 = this.context.getResources().getIdentifier(name, "drawable", this.context.getPackageName());
            views.setImageViewResource(R.id.wind_arrow, iconId2);
        }
        views.setViewVisibility(R.id.wind_arrow, hasWind ? View.VISIBLE : View.GONE);
        String windDescription = "";
        if (weather.hasWeather && !weather.isExpired()) {
            windDescription = this.getWindDescription(weather);
            if (windDescription == null) windDescription = "";
        }

        // Two spaces separate the wind text from the location name, so the top line reads as
        // "<wind>  <name>", or just the name when there is no wind text.
        if (!TextUtils.isEmpty(windDescription)) windDescription = windDescription + "  ";
        String weatherCombined = windDescription + locationName;
        String explainDescription = "";
        if (weather.hasWeather && !weather.isExpired()) {
            String feelsLike = WeatherText.describeFeelsLike(weather);
            if (feelsLike != null) explainDescription = feelsLike;
        }
        // With no weather and no connection, "No connection" replaces the bottom line; when
        // weather exists, the feels-like text set above stays.
        if (!weather.hasWeather && !RsSystemContext.requireInstance().isConnected()) {
            explainDescription = LocalizedStrings.translate("No connection");
        }
        int topId = R.id.top;

        views.setTextViewText(topId, weatherCombined);
        Integer textColor = this.colorScheme.colorSecondary;
        if (textColor != null) views.setTextColor(topId, textColor);

        int bottomId = R.id.bottom;
        views.setTextViewText(bottomId, explainDescription);
        Integer bottomTextColor = this.colorScheme.colorTertiary;
        if (bottomTextColor != null) views.setTextColor(bottomId, bottomTextColor);

        String temperature = WeatherText.describeTemperature(weather, false, true);
        // A bare "?" is padded to " ? " before it goes into the temperature view.
        temperature = "?".equals(temperature) ? " ? " : temperature;
        views.setTextViewText(R.id.temperature, temperature);

        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 31 only, the configure button is shown from configureVisible, tinted, and
        // opens notification settings with request code 30. On 31+ this method leaves the button
        // alone.
        if (sdkInt < Build.VERSION_CODES.S) {
            views.setViewVisibility(R.id.configure, this.configureVisible ? View.VISIBLE : View.GONE);
            @ColorInt
            int color2 = ContextCompat.getColor(this.context, R.color.weather_notification_lock_color);
            RemoteViewHelper.setOpaqueColorFilter(views, R.id.configure_iv, color2);
            Intent configureIntent = new Intent(this.context, NotificationSettingsActivity.class);
            configureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent configurePendingIntent = PendingIntents.getActivity(this.context, 30, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.configure, configurePendingIntent);
        }

        Integer colorPrimary = this.colorScheme.colorPrimary;
        // The theme's primary color becomes the layout background only when the theme defines one.
        if (colorPrimary != null) RemoteViewHelper.setBackgroundColor(views, R.id.notification_layout, colorPrimary);

        // Evaluated once and reused for the banner, the margin and the buttons below, so they all
        // agree within one fill.
        boolean hasBackgroundLocationPermissionIssue = this.isBackgroundLocationMissing();
        views.setViewVisibility(R.id.no_geo_location_access, hasBackgroundLocationPermissionIssue ? View.VISIBLE : View.GONE);

        if (sdkInt >= Build.VERSION_CODES.S) {
            // On API 31+, the current-weather block is offset by dimen6 while the banner is shown,
            // and the margin is set back to 0 once it is gone.
            int margin = hasBackgroundLocationPermissionIssue ? this.context.getResources().getDimensionPixelSize(DimenIds.dimen6) : 0;
            views.setViewLayoutMargin(R.id.current_weather, 1, margin, 0);
        }

        if (hasBackgroundLocationPermissionIssue) {
            // While a pending update is flagged, a refresh image that broadcasts the update takes
            // the place of the "Change" button; the button itself only exists below API 31.
            boolean isPendingUpdate = HostApp.pendingFlag;
            if (sdkInt < Build.VERSION_CODES.S) {
                views.setViewVisibility(R.id.enable_button, isPendingUpdate ? View.GONE : View.VISIBLE);
                if (!isPendingUpdate) {
                    views.setTextViewText(R.id.enable_button, LocalizedStrings.translate("Change"));
                    views.setOnClickPendingIntent(R.id.enable_button, this.createPermissionPendingIntent());
                }
            }

            views.setViewVisibility(R.id.refresh_image, isPendingUpdate ? View.VISIBLE : View.GONE);
            if (isPendingUpdate) {
                views.setOnClickPendingIntent(R.id.refresh_image, this.createUpdatePendingIntent());
                RemoteViewHelper.setOpaqueColorFilter(views, R.id.refresh_image, 0xff117eb1);
            }

            // A tap anywhere on the banner also opens the permission flow, including on API 31+
            // where there is no button.
            views.setOnClickPendingIntent(R.id.no_geo_location_access, this.createPermissionPendingIntent());

            views.setTextViewText(R.id.geo_location_error_txt, LocalizedStrings.translate("Location permission required"));
            views.setTextViewText(R.id.geo_location_setup_text, LocalizedStrings.translate("Tap to setup"));

            Integer colorSecondary = this.colorScheme.colorSecondary;
            if (colorSecondary != null)
                views.setTextColor(R.id.geo_location_error_txt, colorSecondary);

            Integer colorTertiary = this.colorScheme.colorTertiary;
            if (colorTertiary != null)
                views.setTextColor(R.id.geo_location_setup_text, colorTertiary);
        }

        // The whole current-weather block opens the main app; only the banner and buttons set
        // above have their own targets.
        PendingIntent detailPendingIntent = this.createOpenAppPendingIntent();
        views.setOnClickPendingIntent(R.id.current_weather, detailPendingIntent);
    }


    /**
     * The collapsed view is set first. The small icon comes from getIconResId, which reads the
     * current temperature on each call.
     */
    public void updateNotification(NotificationCompat.Builder builder) {
        GeneralOptions options = GeneralOptions.INSTANCE;
        int installVersion = options.getInstallVersionCodeInt();
        RemoteViews views = this.createStandardViews();
        builder.setContent(views);
        builder.setSmallIcon(this.getIconResId());
        // Big content is the renderer's forecast grid with a fresh current-weather block inserted.
        // Without it, API 24+ gets a second standard view built by a new fill.
        if (this.bigContentEnabled) {
            views = notificationRenderer.createRemoteViews();
            updateCurrentWeatherSection(views);
            builder.setCustomBigContentView(views);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomBigContentView(createStandardViews());
        }

        MomentModel moment = this.weatherSource.getMoment();
        CurrentWeather weather = moment.getWeather();
        String location = "";
        LocationSelector selector = this.weatherSource.getLocation();
        // The text line is built by prepending to the location name. With fresh weather it becomes
        // "Wind <desc> <feels-like> <name>", where each part is added only if present.
        boolean added = selector.getCurrentLocationId() != null;
        if (added) {
            location = selector.getCurrentInfo().getName();
        }
        if (weather.hasWeather && !weather.isExpired()) {
            String windDescription = this.getWindDescription(weather);
            boolean feelsLikePresent = weather.feelsLike.hasValue();
            if (feelsLikePresent) {
                location = WeatherText.describeFeelsLike(weather) + " " + location;
            }
            if (windDescription != null) {
                location = LocalizedStrings.translate("Wind") + " " + windDescription + " " + location;
            }

        }
        // The title is the translated sky summary only for fresh weather, and "?" otherwise.
        String title = weather.hasWeather && !weather.isExpired() ?
                WeatherTextFormatter.translate(weather.sky.getSummary().getValue())
                : "?";

        PendingIntent detailPendingIntent = this.createOpenAppPendingIntent();
        // A missing background-location permission overrides the title, the text and the tap
        // target, all three together.
        if (this.isBackgroundLocationMissing()) {
            title = LocalizedStrings.translate("Tap to setup");
            location = LocalizedStrings.translate("Location permission required");
            detailPendingIntent = this.createPermissionPendingIntent();
        }

        // Title, text and content intent are set only for install version code 783 or higher. For
        // one store type the method returns here with just the custom views and the icon applied.
        if (installVersion >= 783) {
            if (AppBuild.getStore() == StoreType.HUAWEI) {
                return;
            }
            builder.setContentTitle(title);
            builder.setContentText(location);
            builder.setContentIntent(detailPendingIntent);
        }

    }

    /**
     * Wraps a freshly filled current-weather block in the standard container. The container is
     * cleared first, so only this one child remains whatever its layout held before.
     */
    public RemoteViews createStandardViews() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.standard_notification_layout);
        RemoteViews container = new RemoteViews(this.context.getPackageName(), R.layout.notification_layout);
        this.fillWeatherViews(container);
        views.removeAllViews(R.id.notification_container);
        views.addView(R.id.notification_container, container);
        return views;
    }

    /**
     * Names a drawable for the small icon: "t<n>" for n of zero or more, "t_<n>" for negatives, or
     * the transparent app icon when the temperature is NaN or the weather has expired.
     */
    @NonNull
    protected String getIconName() {
        MomentModel moment = this.weatherSource.getMoment();
        CurrentWeather weather = moment.getWeather();
        // The value is already converted to the user's unit system by getTemperature, so the clamp
        // below applies in those units.
        float temperatureCelsius = getTemperature();
        // When isExpired() holds, the temperature is dropped and logged, and the transparent icon is
        // used.
        if (weather.isExpired()) {
            String localTime = TimeUtil.formatTime(TimeUtil.toLocalTime(weather.updateTime.getTime(), moment.getLocation().getCurrentInfo().getTimeZone()));
            AppLog.logSevere("OngoingNotification.weather.isExpired, temperature hidden." + " updateTime.local=" + localTime);
            temperatureCelsius = Float.NaN;
        }

        if (!Float.isNaN(temperatureCelsius)) {
            // Clamp to the range of available temperature icons
            int min = -60;
            int max = 130;
            // The value is rounded and clamped to -60..130. For example 25.4 gives "t25", -7.6
            // gives -8 and "t_8", 150 gives "t130", and -75 gives "t_60".
            int temp = temperatureCelsius >= 0 ? (temperatureCelsius > max ? max : Math.round(temperatureCelsius)) : (temperatureCelsius < min ? min : Math.round(temperatureCelsius));
            if (temp >= 0) {
                return "t" + Integer.toString(temp);
            } else {
                return "t_" + Integer.toString(Math.abs(temp));
            }
        } else {
            return "ic_yowindow_transparent";
        }
    }

    /**
     * Reads the stored temperature as a value of the "cwf" unit system and converts it to the
     * current system's temperature unit. A NaN input is passed to the converter unchanged.
     */
    Float getTemperature() {
        MomentModel momentModel = this.weatherSource.getMoment();
        float value = momentModel.getWeather().temperature.getValue();
        UnitSystem fromUnitSystem = UnitSystems.getSystemById("cwf");
        UnitSystem systemNow = UnitSystems.getCurrentSystem();
        String toUnit = systemNow.getUnit("temperature");
        String fromUnit = fromUnitSystem.getUnit("temperature");
        return UnitConverter.INSTANCE.convert(fromUnit, toUnit, value);
    }

    /**
     * Returns null when speed is NaN. Otherwise it builds "<speed>[-<gust>] <unit label>" and
     * appends either "Variable" or the compass direction in parentheses. Speed and gust use
     * absolute values.
     */
    protected String getWindDescription(CurrentWeather weather) {
        String description = null;
        WindPart wind = weather.wind;
        float speed = wind.getSpeed().getValue();
        if (!Float.isNaN(speed)) {
            description = UnitSystems.formatAspect("wind_speed", Math.abs(speed), false);
            float gust = wind.getGust().getValue();
            if (!Float.isNaN(gust)) {
                // The gust is appended only when it differs from the speed by more than 0.01, so a
                // gust equal to the speed is not shown twice.
                boolean showGust = Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01;
                if (showGust) description += "-" + UnitSystems.formatAspect("wind_speed", Math.abs(gust), false);
            }
            UnitSystem system = UnitSystems.getCurrentSystem();
            String unit = system.getUnit("wind_speed");
            description = description + " " + UnitLabels.getLabel(unit);

            FloatDataEntity direction = wind.getDirection();
            // An unset direction reads as "Variable". A set direction that is NaN adds nothing, so
            // the text ends with the unit label.
            if (direction.isUnset()) {
                description = description + " " + LocalizedStrings.translate("Variable");
            } else {
                float degrees = direction.getValue();
                if (!Float.isNaN(degrees)) {
                    description = description + " (" + WeatherText.compassDirection(degrees, true, false) + ")";
                }
            }
        }

        return description;
    }


    /**
     * Turns a cell index into a request code by adding 1, so index 0 uses code 1.
     */
    protected int getItemId(int index) {
        return index + 1;
    }

    /**
     * Resolves the name from getIconName among this package's drawables; a name with no matching
     * drawable gives the platform's 0 id.
     */
    public int getIconResId() {
        String iconName = getIconName();
        Resources resources = context.getResources();
        return resources.getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Request codes for forecast-cell activity intents start at 20, so index 3 uses 23.
     */
    protected int getPendingRequestCode(int index) {
        return 20 + index;
    }

    public void setConfigureVisible(boolean v) {
        this.configureVisible = v;
    }

    /**
     * Takes effect on the next updateNotification.
     */
    public void setBigContentEnabled(boolean bigContentEnabled) {
        this.bigContentEnabled = bigContentEnabled;
    }

    public void setVisibleItemCount(int count) {
        this.notificationRenderer.setItemCount(count);
    }

    /**
     * Puts the current location id, and a formatted time only when time is non-zero; the
     * LocationInfo argument is not read.
     */
    protected void putLocationExtras(Intent intent, LocationInfo info, long time) {
        LocationSelector selector = this.weatherSource.getLocation();
        String currentLocationId = selector.getCurrentLocationId();
        intent.putExtra("locationId", currentLocationId);
        if (time != 0L) {
            intent.putExtra("time", TimeUtil.formatTime(time));
        }
    }


    /**
     * Inserts a current-weather block into the renderer's expanded views. On API 31+ it first sets
     * a margin on the first forecast row from dimen2.
     */
    private void updateCurrentWeatherSection(RemoteViews views) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int id = R.id.forecast_row1;
            int side = 1;
            int resourceId = DimenIds.dimen2;
            views.setViewLayoutMarginDimen(id, side, resourceId);
        }
        RemoteViews container = new RemoteViews(this.context.getPackageName(), R.layout.notification_layout);
        // The configure button is turned on only for this fill and turned off right after.
        // configureVisible therefore ends false, whatever it was before the call.
        this.setConfigureVisible(true);
        this.fillWeatherViews(container);
        views.removeAllViews(R.id.current_weather_section);
        views.addView(R.id.current_weather_section, container);
        this.setConfigureVisible(false);

    }
}
