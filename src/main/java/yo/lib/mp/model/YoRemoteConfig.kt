/*
 * Wraps a Preferences-backed remote configuration. A load task fills in defaults and sets
 * isLoaded, after which the typed getters read values, each guarded by check(isLoaded). start()
 * creates a one-hour timer and either downloads at once or schedules the next download from the
 * stored attempt timestamp. Each download task's start and finish signals record the attempt and
 * clear the pending task; on success they push values into ServerConfig, WeatherManager and
 * NetworkState and fire onChange, then reschedule. Both timestamps live in the companion and are
 * kept in PreferenceStore, so every instance shares them.
 */
package yo.lib.mp.model

import kotlin.math.max
import kotlin.math.min
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.log
import rs.core.net.NetworkState
import rs.core.service.CrashReporter
import rs.core.service.Preferences
import rs.core.system.DeviceInfo
import rs.core.system.PreferenceStore
import rs.core.system.SystemInfo
import rs.core.task.Task2
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.core.util.VersionUtil
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig
import yo.core.weather.WeatherManager

class YoRemoteConfig(var service: Preferences) {
    /**
     * Fired by downloadSuccess only after the fresh values have been applied to ServerConfig,
     * WeatherManager and NetworkState, so listeners see the updated state.
     */
    var onChange = UnitSignal()

    /**
     * Timer listener; every tick of nextDownloadTimer starts a new download through tickDownload.
     */
    private val tickDownloadTimer = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            tickDownload()
        }
    }

    /**
     * Created only in start(); scheduleNextDownloadTick touches it, so the isStarted check in
     * downloadFinish keeps it from being used before start() has run.
     */
    private lateinit var nextDownloadTimer: RsTimer
    /**
     * Non-null from the download task's start signal until its finish signal; start() checks it to
     * avoid launching a second download while one runs.
     */
    private var pendingDownloadTask: Task2? = null
    var isLoaded = false
    var isStarted = false

    init {
        // updateYoModel reads the server domains only while this flag is set.
        YoModel.haveRemoteConfig = true
    }

    /**
     * Returns a positive number when the key's value is above the running build's version code. A
     * null or empty value counts as "0". On a device the value is parsed as a Long, and unparsable
     * text becomes 0. For example, a value of 500 against version code 480 gives a positive
     * result.
     */
    private fun compareParamWithBuildVersion(name: String): Int {
        val string = getString(name) ?: "0"
        var min = if (string == "") "0" else string
        if (DeviceInfo.isAvailable()) {
            return compareValues(min.toLongOrNull() ?: 0L, DeviceInfo.getVersionCode())
        } else {
            // Without device info, both sides are compared as version strings instead of numbers.
            log("compareParamWithBuildVersion(), versionString=$min, MpSystem.buildVersion=${DeviceInfo.getVersionCodeString()}")
            return VersionUtil.compareVersions(min, DeviceInfo.getVersionCodeString())
        }
    }

    /**
     * The order matters: config is applied, the success time is stored, the service is activated,
     * and only then are listeners told.
     */
    private fun downloadSuccess() {
        updateYoModel()
        downloadTimestamp = TimeUtil.currentTimeMillis()
        service.activate()
        onChange.fire()
    }

    /**
     * Waits out what is left of the one-hour interval since the last attempt. An attempt made 20
     * minutes ago gives 3600000 - 1200000 = 2400000 ms. With no recorded attempt the full hour is
     * used. An overdue attempt would give a negative delay, which becomes 60000 ms.
     */
    private fun scheduleNextDownloadTick() {
        var timeoutMs = DOWNLOAD_INTERVAL_MS
        val now = TimeUtil.currentTimeMillis()
        if (downloadAttemptTimestamp != 0L) {
            timeoutMs = downloadAttemptTimestamp + DOWNLOAD_INTERVAL_MS - now
        }
        if (DEBUG_NO_CACHE) timeoutMs = 30000L
        if (timeoutMs < 0) timeoutMs = 60000L
        nextDownloadTimer.delay = timeoutMs
        // Cancelling before start restarts the one-shot timer with the new delay rather than
        // keeping an earlier countdown.
        nextDownloadTimer.cancel()
        nextDownloadTimer.start()
    }

    private fun startDownloadTask() {
        createDownloadTask().start()
    }

    private fun tickDownload() {
        // A still-pending download is only reported as a non-fatal exception; a new download
        // starts regardless.
        if (pendingDownloadTask != null) {
            CrashReporter.recordException(IllegalStateException("myPendingDownloadTask is not null"))
        }
        startDownloadTask()
    }

    private fun updateYoModel() {
        val prefix = if (isHttpsBroken()) "http://" else "https://"
        val config = ServerConfig
        config.baseUrl = prefix
        config.protocolPrefix = prefix
        val model = YoModel
        if (model.haveRemoteConfig) {
            config.setDefaultDomain(model.remoteConfig.getString(ROOT_DOMAIN))
            config.setRussianDomain(model.remoteConfig.getString(RUSSIAN_DOMAIN))
            config.isPrimaryEnabled = model.remoteConfig.getBoolean(ENABLE_DOMAIN_CHECKER)
            config.setPreferClientDomain(model.remoteConfig.getBoolean(ENABLE_LAST_CONNECTED_DOMAIN))
            config.checkLocale = model.remoteConfig.getBoolean(YO_SERVER_CHECK_RUSSIAN_IN_LOCALE_LIST)
        }

        WeatherManager.searchRadius = getLongParameter(TRANSIENT_WEATHER_RADIUS_METERS)

        // The network goes offline whenever serverAccessLock holds, either through the lock flag
        // or through a minimum-version value above this build.
        NetworkState.setOffline(serverAccessLock)

        WeatherManager.customProviderEnabled = getBoolean(FIRST_HOME_WEATHER_PROVIDER_IS_DEFAULT)
    }

    fun afterYoModelLoaded() {
        updateYoModel()
    }

    fun buildForecaRadarBaseUrl(domain: String? = null): String {
        // Throws when the key has no value.
        val rawForecaRadarGatewayBaseUrl = getString(FORECA_RADAR_BASE_URL)?: throw IllegalStateException("Required value was null.")
        val server = domain ?: AppBuild.getServerDomain()
        return rawForecaRadarGatewayBaseUrl.replace("weatherapp.example", server)
    }

    /**
     * Creates the task that sets the defaults read from the given xml; reads are allowed once it
     * has finished.
     */
    fun createLoadTask(defaults: SystemInfo): Task2 {
        // checkNotNull throws if the service returns no task.
        val result = checkNotNull(service.createTask(defaults))
        // Uses once, so isLoaded flips the first time the task finishes. Until then every getter
        // fails its check(isLoaded).
        result.onFinishSignal.once { isLoaded = true }
        return result
    }

    /**
     * Creates a task that downloads the config when started.
     */
    fun createDownloadTask(): Task2 {
        val defaultSeconds = CACHE_EXPIRATION_SEC
        // In debug no-cache mode a zero expiration is passed instead of 3300 seconds.
        val seconds = if (DEBUG_NO_CACHE) 0L else defaultSeconds
        val result = service.getTaskById(seconds)
        // The listeners are attached with once, so each task records its own start and finish
        // exactly once.
        result.onStartSignal.once { downloadStarted(result) }
        result.onFinishSignal.once { downloadFinish(result) }
        return result
    }

    /**
     * Runs whether the download succeeded or failed. Only success updates config and timestamps,
     * but a started instance always schedules the next tick.
     */
    fun downloadFinish(task: Task2) {
        pendingDownloadTask = null
        if (task.isSuccess) {
            downloadSuccess()
        }
        if (isStarted) {
            scheduleNextDownloadTick()
        }
    }

    /**
     * The attempt time is stored before the download result is known. Because of this, a failing
     * download still pushes back the next attempt by a full interval.
     */
    fun downloadStarted(pendingDownloadTask: Task2) {
        val now = TimeUtil.currentTimeMillis();
        val companion = Companion
        val timestamp = companion.downloadAttemptTimestamp
        if (timestamp != 0L) {
            val ageMs = now - timestamp
            // That is 50 minutes. In release builds without no-cache mode, a fetch sooner than
            // this after the previous attempt is reported, with its age in minutes; for example,
            // 600000 ms is logged as 10.0.
            val tooFrequentThresholdMs = 3000000L
            if (ageMs > 0 && ageMs < tooFrequentThresholdMs && !YoRemoteConfig.DEBUG_NO_CACHE && !CoreConfig.isDebugBuild) {
                CrashReporter.setFloat("lastFetchAge", ageMs / (60 * 1000F))
                CrashReporter.recordException(RuntimeException("Remote config is fetched too much frequently"));
            }
        }
        companion.downloadAttemptTimestamp = now
        this.pendingDownloadTask = pendingDownloadTask
    }

    /**
     * The key's boolean value; an unset key reads as false.
     */
    fun getBoolean(key: String): Boolean {
        // Throws IllegalStateException before the load task has finished.
        check(isLoaded)
        return service.getBoolean(key)
    }

    val canUnlockForRu: Boolean
        get() = getBoolean(CAN_UNLOCK_FOR_RU)

    /**
     * Unpaid builds always get 0. When AppBuild.isRuStore() holds, an active promo event gives a
     * fixed 40, and otherwise a non-zero store-specific discount wins. All other cases read the
     * subscription or the regular discount key, depending on the license manager.
     */
    fun getDiscountPercent(): Int {
        val licenseManager = YoModel.licenseManager
        if (!AppBuild.isPaidBuild()) return 0
        val isRu = AppBuild.isRuStore()
        if (isRu) {
            if (isRustorePromoEvent()) {
                return 40
            }
            val rustoreDiscount = getLongParameter(RUSTORE_SUBSCRIPTION_DISCOUNT_PERCENT)
            if (rustoreDiscount != 0L) return rustoreDiscount.toInt()
        }
        return getLongParameter(if (licenseManager.isSubscriptionPowered()) SUBSCRIPTION_DISCOUNT_PERCENT else DISCOUNT_PERCENT).toInt()
    }

    fun getLongParameter(key: String): Long {
        check(isLoaded)
        return service.getLong3(key)
    }

    val medMaskPercent: Float
        get() {
            // Converts a whole-number percent into a fraction clamped to 0..1. For example, 25
            // gives 0.25, 150 gives 1.0 and -5 gives 0.0.
            return min(1f, max(0f, getLongParameter(MED_MASK_PERCENT) / 100f))
        }

    val releaseVersionCode: Long
        get() {
            // The beta store type reads its own version code key.
            return getLongParameter(if (AppBuild.storeType == StoreType.RUSTORE_BETA) BETA_VERSION_CODE else RELEASE_VERSION_CODE)
        }

    val rustorePromoEventId: String
      get () = getString(RUSTORE_PROMO_EVENT_ID) ?: ""

    /**
     * Locks access when the flag is set or when the minimum-version value is above this build's
     * version code.
     */
    val serverAccessLock: Boolean
        get() = getBoolean(INTERNET_ACCESS_LOCK) || compareParamWithBuildVersion(INTERNET_ACCESS_LOCK_BEFORE_VERSION_CODE) > 0

    fun getString(key: String): String? {
        check(isLoaded)
        var result = service.getString3(key)
        // The monthly SKU value "unlimited_monthly" is replaced with "unlimited_monthly_fixed",
        // but only for the store type checked here.
        if (MONTH_SKU == key && "unlimited_monthly" == result) {
            if (AppBuild.storeType === StoreType.HUAWEI) {
                result = "unlimited_monthly_fixed"
            }
        }
        return result
    }

    /**
     * True once a successful download has stored downloadTimestamp.
     */
    val wasDownloaded: Boolean
        get() = !TimeUtil.isUnset(downloadTimestamp)

    /**
     * Returns value in milliseconds. -1 means disabled.
     */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long {
        // Only "current" and "forecast" are accepted. Any other id is recorded as a crash key and
        // then throws.
        if (requestId != "current" && requestId != "forecast") {
            CrashReporter.setString("requestId", requestId)
            throw IllegalStateException("Unexpected requestId")
        }
        val key = requestId + POSTFIX_WEATHER_DOWNLOAD_ON_USER_ENTRANCE_TIMEOUT_SEC;
        val timeoutSec = getLongParameter(key)
        // In non-debug builds, any value under 300 seconds is reported and returns -1; this
        // includes -1 itself.
        if (timeoutSec < 300 && !CoreConfig.isDebugBuild) {
            CrashReporter.setLong("timeoutSec", timeoutSec)
            CrashReporter.recordException(IllegalStateException("timeoutSec is less than expected, skipped"))
            return -1L
        }
        if (timeoutSec == -1L) return -1L
        // Seconds become milliseconds; for example, 600 gives 600000.
        return timeoutSec * 1000
    }

    fun isAggressiveBackgroundDownloadAllowed(): Boolean {
        // The value is read before the device check, so the isLoaded check still applies
        // off-device, where the result is always true.
        val sdkVersion = getLongParameter(AGGRESSIVE_BACKGROUND_DOWNLOAD_FORBIDDEN_SINCE_ANDROID_API)
        if (!DeviceInfo.isAvailable()) return true
        // For example, a threshold of 31 on SDK 30 allows aggressive downloads, while SDK 31 does
        // not.
        return DeviceInfo.getSdkVersion() < sdkVersion
    }

    fun isDownloadRequired(): Boolean {
        if (!wasDownloaded) return true
        val now = TimeUtil.currentTimeMillis()
        val timestamp = downloadAttemptTimestamp
        // A download is needed if there has never been a successful one, if no attempt is
        // recorded, if the last attempt is more than an hour old, or if debug no-cache mode is on.
        return timestamp == 0L || now - timestamp > DOWNLOAD_INTERVAL_MS || DEBUG_NO_CACHE
    }

    fun isHttpsBroken(): Boolean {
        // Off-device this returns false without reading the config.
        if (!DeviceInfo.isAvailable()) return false
        val sdkVersion = getLongParameter(HTTPS_STABLE_SINCE_ANDROID_API)
        return DeviceInfo.getSdkVersion() < sdkVersion
    }

    fun isMandatoryUpdateRequired(): Boolean {
        return DeviceInfo.getVersionCode() < getLongParameter(MANDATORY_VERSION_CODE)
    }

    val isNewReleaseAvailable: Boolean
        get() {
            return DeviceInfo.getVersionCode() < releaseVersionCode
        }

    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        // An unset value means no provider is limited. The value "all" limits every provider, even
        // a null id.
        val value = getString(LIMIT_BACKGROUND_WEATHER)?.let { it } ?: return false
        if (LIMITED_BACKGROUND_WEATHER_PROVIDER_ALL == value) return true
        if (providerId == null) return false
        // The value is a "|"-separated list. A provider is limited when its id contains any listed
        // part as a substring; for example, "a|b" limits "xb1".
        for (part in value.split(Regex(LIMITED_BACKGROUND_WEATHER_PROVIDER_SEPARATOR_REGEX))) {
            if (providerId.contains(part)) return true
        }

        return false;
    }

    fun isRustorePromoEvent(): Boolean {
        // The promo is active only when AppBuild.isRuStore() holds, the enabled flag is on, a
        // start date parses, and the day count is positive.
        if (!AppBuild.isRuStore()) return false
        if (!getBoolean(RUSTORE_PROMO_EVENT_ENABLED)) return false
        val now = TimeUtil.currentLocalTime()
        val start = TimeUtil.parseLocalDate(this.getString(RUSTORE_PROMO_EVENT_START_LOCAL_DATE))
        if (TimeUtil.isUnset(start)) return false
        if (start > now) return false
        val dayCount = getLongParameter(RUSTORE_PROMO_EVENT_DAY_COUNT)
        if (dayCount <= 0) return false
        // The end of the window is exclusive. For example, a day count of 7 gives a window of 7 *
        // 86400000 = 604800000 ms after the start.
        return now < start + dayCount * 86400000L
    }

    fun requireString(key: String): String {
        return getString(key)?: throw IllegalStateException("Required value was null.")
    }

    fun start() {
        isStarted = true
        // The timer is recreated on every start() call, so delays set by scheduleNextDownloadTick
        // always apply to this new timer.
        nextDownloadTimer = RsTimer(DOWNLOAD_INTERVAL_MS, 1)
        nextDownloadTimer.tickEvent.addListener(tickDownloadTimer)
        if (isDownloadRequired()) {
            // While a download is running, no timer is scheduled here; its finish handler
            // schedules the next tick instead.
            if (pendingDownloadTask != null) return
            startDownloadTask()
        } else {
            scheduleNextDownloadTick()
        }
    }

    fun toShowPostSplashInterstitial(): Boolean {
        val isEnabled = getBoolean(POST_SPLASH_INTERSTITIAL)

        val sessionCount = PrefsStore.activitySessionCount
        val requiredLaunches = getLongParameter(PSI_MINIMAL_LAUNCH_COUNT)
        // Both conditions must hold. For example, with a requirement of 3 launches, a session
        // count of 2 returns false even when the feature is enabled.
        return isEnabled && sessionCount >= requiredLaunches
    }

    companion object {
        /**
         * Debugging option: disables the download cache and re-downloads the config every 30 seconds.
         */
        @JvmField
        var DEBUG_NO_CACHE = false

        /**
         * Android API level since which HTTPS is used; below it plain http:// is used.
         */
        const val HTTPS_STABLE_SINCE_ANDROID_API = "https_stable_since_android_api"

        /**
         * Server access is locked for builds with a version below this value.
         */
        const val INTERNET_ACCESS_LOCK_BEFORE_VERSION_CODE = "internet_access_lock_before_version_code"

        const val INTERNET_ACCESS_LOCK = "internet_access_lock"
        const val IS_RUSSIA = "is_russia"

        const val ROOT_DOMAIN = "root_domain"
        const val RUSSIAN_DOMAIN = "russian_domain"
        private const val DISCOUNT_PERCENT = "discount_percent"
        private const val SUBSCRIPTION_DISCOUNT_PERCENT = "subscription_discount_percent"

        private const val RUSTORE_SUBSCRIPTION_DISCOUNT_PERCENT = "rustore_subscription_discount_percent"
        const val YANDEX_BANNER_ID = "yandex_banner_id"
        const val YANDEX_BANNER_RADAR_ID = "yandex_banner_radar_id"
        const val YANDEX_REWARDED_VIDEO_ID = "yandex_rewarded_video_id"
        const val RELEASE_VERSION_CODE = "release_version_code"
        /**
         * One hour. It serves as the timer delay, as the freshness threshold in
         * isDownloadRequired, and as the base for the cache expiration.
         */
        const val DOWNLOAD_INTERVAL_MS = 3600000L

        /**
         * Cache expiration passed to the download task, in seconds.
         */
        val CACHE_EXPIRATION_SEC = max(0L, (DOWNLOAD_INTERVAL_MS - 300000L) / 1000)
        const val BETA_VERSION_CODE = "beta_version_code"
        const val SBER_PUBLISH_URL = "sber_publish_url"

        const val YANDEX_NATIVE_POPUP_ID = "yandex_native_popup_id"
        const val EXIT_AD_MINIMAL_LAUNCH_COUNT = "exit_ad_minimal_launch_count"
        const val EXIT_AD_HIDE_CHECKBOX_LAUNCH_COUNT = "exit_ad_hide_checkbox_launch_count"

        const val INTERSTITIAL_TIMEOUT_SEC = "interstitial_timeout_sec"

        const val PSI_LOAD_TIMEOUT_SEC = "psi_load_timeout_sec"

        const val PSI_DISPLAY_TIMEOUT_SEC = "psi_display_timeout_sec"

        const val PSI_BUY_UNLIMITED_TIMEOUT_SEC = "psi_buy_unlimited_timeout_sec"

        const val INTERSTITIAL_FIRST_SKIP_COUNT = "interstitial_first_skip_count"

        const val INTERSTITIAL_MINIMAL_LAUNCH_COUNT = "interstitial_minimal_launch_count"

        /**
         * Application launches until post-splash interstitial can be displayed.
         */
        const val PSI_MINIMAL_LAUNCH_COUNT = "psi_minimal_launch_count"

        const val PAYMENT_IS_BACK_RU = "payment_is_back_ru"

        const val EXIT_AD_SHOW_AGAIN_CHECKBOX = "exit_ad_show_again_checkbox"
        const val YEAR_SKU = "year_sku"
        const val FULL_VERSION_PRICE = "full_version_price"
        const val FORECA_RADAR_US_ENABLED = "foreca_radar_us_enabled"

        const val YO_SERVER_CHECK_RUSSIAN_IN_LOCALE_LIST = "yo_server_check_russian_in_locale_list"
        const val PURGE_APPDATA = "purge_appdata"
        const val ENABLE_DOMAIN_CHECKER = "enable_domain_checker"
        const val ENABLE_LAST_CONNECTED_DOMAIN = "enable_last_connected_domain"
        const val WARN_FIREBASE_DISTRIBUTION = "warn_firebase_distribution"
        const val WARN_FIREBASE_DISTRIBUTION_RU = "warn_firebase_distribution_ru"
        const val POST_SPLASH_INTERSTITIAL = "post_splash_interstitial"

        const val SCHEDULE_DOWNLOADS_WHEN_FOREGROUND_SERVICE_2 = "schedule_downloads_when_foreground_service_2"

        const val SIMPLE_BANNER_POLICY = "simple_banner_policy"

        const val POLICY_ALWAYS = "always"
        const val POLICY_CONDITION = "condition"
        const val FORECA_RADAR_LOGIN = "network_id_new"

        const val FORECA_RADAR_PASSWORD = "content_provider_id_new"

        const val RU_ADS = "ru_ads"
        const val RU_AD_PROVIDERS = "ru_ad_providers"

        const val SHOW_RADAR_BUTTON = "show_radar_button"

        const val RADAR_CAPABILITIES_EXPIRED_TIMEOUT_MIN = "radar_capabilities_expired_timeout_min"

        const val RADAR_LOAD_CAPS_ON_MAIN_WINDOW_OPEN = "radar_load_caps_on_main_window_open"
        private const val LIMIT_BACKGROUND_WEATHER = "limit_background_weather"

        private const val LIMITED_BACKGROUND_WEATHER_PROVIDER_ALL = "all"

        /**
         * Splits the limited provider list by "|" char.
         */
        private const val LIMITED_BACKGROUND_WEATHER_PROVIDER_SEPARATOR_REGEX = "\\|"

        const val DISABLE_JOB_CONTROLLER_IF_AGGRESSIVE_BACKGROUND_DOWNLOAD_ALLOWED = "disable_job_controller_if_aggressive_background_download_allowed"

        const val JOB_CONTROLLER_UPDATE_INTERVAL_MINUTES = "job_controller_update_interval_minutes"

        /**
         * Key suffix for the current and forecast download timeouts.
         * Timeout value is in seconds.
         */
        const val POSTFIX_WEATHER_DOWNLOAD_ON_USER_ENTRANCE_TIMEOUT_SEC = "_download_on_user_entrance_timeout_sec"

        const val AD_SET_LOCATION = "ad_set_location"

        /**
         * Builds with a lower version code require a mandatory update.
         */
        const val MANDATORY_VERSION_CODE = "mandatory_version_code"

        /**
         * Android API level since which aggressive background download is not allowed.
         */
        const val AGGRESSIVE_BACKGROUND_DOWNLOAD_FORBIDDEN_SINCE_ANDROID_API = "aggressive_background_download_forbidden_since_android_api"

        const val HIDE_LANDSCAPE_BANNER = "hide_landscape_banner"

        const val OVERFLOW_NOTIFICATION_TEXT = "overflow_notification_text"
        const val OVERFLOW_NOTIFICATION_URL = "overflow_notification_url"
        const val OVERFLOW_NOTIFICATION_NOT_AD = "overflow_notification_not_ad"
        const val TEMPERATURE_LEAP_THRESHOLD = "temperature_leap_threshold"
        const val RAIN_NOTIFICATION_CHECKS_WEATHER = "rain_notification_checks_weather"
        const val FIVE_STAR_TRICK = "five_star_trick"
        const val FIVE_STAR_TRICK_MIN_STARS = "five_star_trick_min_stars"
        const val RUSTORE_PROMO_EVENT_ENABLED = "rustore_promo_event_enabled"
        const val RUSTORE_PROMO_EVENT_ID = "rustore_promo_event_id"
        const val RUSTORE_PROMO_EVENT_START_LOCAL_DATE = "rustore_promo_event_start_local_date"
        const val RUSTORE_PROMO_EVENT_DAY_COUNT = "rustore_promo_event_day_count"
        const val LOCATION_ONBOARDING = "location_onboarding"
        const val MONTH_SKU = "month_sku"
        const val SALE_YEAR_SKU = "sale_year_sku"
        const val SHOW_WEATHER_IN_LOCATION_SEARCH = "show_weather_in_location_search"
        const val WALLPAPER_FULL_SCREEN_DEFAULT = "wallpaper_full_screen_default"
        const val IN_APP_REVIEWS = "in_app_reviews"
        const val CAN_UNLOCK_FOR_RU = "can_unlock_for_ru"
        const val MED_MASK_PERCENT = "med_mask_percent"
        const val PHOTO_LANDSCAPE_MAGIC_PARALLAX = "photo_landscape_magic_parallax"
        const val SHOW_DISTRICT_IN_HEADER = "show_region_in_header"
        private const val FORECA_RADAR_BASE_URL = "foreca_radar_base_url"
        const val FIRST_HOME_WEATHER_PROVIDER_IS_DEFAULT = "first_home_weather_provider_is_default"
        const val FILLWORDS_SHOW_MENU_ITEM = "fillwords_show_menu_item"
        const val IS_BELARUS = "is_belarus"
        const val FORECA_RADAR_ENABLED = "foreca_radar_enabled"

        const val RADAR_PRELOAD_FRAME_COUNT = "radar_preload_frame_count"

        const val RADAR_LOAD_HIGH_RES_TILES = "radar_load_high_res_tiles"

        /**
         * Clearing the attempt makes isDownloadRequired return true. It also makes
         * scheduleNextDownloadTick wait a full interval.
         */
        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() = run { downloadAttemptTimestamp = 0L }

        const val TRANSIENT_WEATHER_RADIUS_METERS = "transient_weather_radius_meters"

        const val LIMIT_BACKGROUND_WEATHER_DELAY_MS = "limit_background_weather_delay_ms"
        /**
         * Stored as a formatted string in PreferenceStore, so it survives this object.
         * downloadStarted writes it, and the scheduling and freshness checks read it; 0 means no
         * attempt has been recorded.
         */
        var downloadAttemptTimestamp: Long
            get() = TimeUtil.parseTimestamp(PreferenceStore.getString("remoteConfigDownloadAttemptTimestamp"))
            set(value) {
            val s = TimeUtil.formatTimestamp(value)
            PreferenceStore.putString("remoteConfigDownloadAttemptTimestamp", s)
        }

        /**
         * Written only by downloadSuccess. A failed download leaves it unchanged, so wasDownloaded
         * reflects the last successful fetch only.
         */
        var downloadTimestamp: Long
            get() = TimeUtil.parseTimestamp(PreferenceStore.getString("remoteConfigDownloadTimestamp"))
            set(value) {
            val s = TimeUtil.formatTimestamp(value)
            PreferenceStore.putString("remoteConfigDownloadTimestamp", s)
        }
    }
}
