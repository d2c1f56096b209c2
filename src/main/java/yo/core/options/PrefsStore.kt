/*
 * Typed accessors over the app preference store, with one fixed key per setting. Timestamps are
 * kept as strings: TimeUtil formats them on write and parses them back on read. Counters, flags
 * and version codes use the store's long, int and boolean values directly. Most string setters go
 * through putString, which removes the key for null instead of storing it.
 */
package yo.core.options

import rs.core.CoreConfig
import rs.core.time.TimeUtil
import yo.core.AppBuild

object PrefsStore {
    /**
     * Expiry period in millis, shorter for debug and test builds
     */
    @JvmField
    val expiryMillis: Long = if (CoreConfig.debug) {
        10 * 1000L
    } else if (CoreConfig.test) {
        24 * 3600 * 1000L
    } else {
        30L * 24 * 3600 * 1000
    }

    /**
     * Reads 0 when the key has never been written.
     */
    @JvmStatic
    val activitySessionCount: Long
        /**
         * Returns number of activity sessions.
         */
        get() = AppBuild.preferenceStore().getLongOr("activity_session_count", 0)

    @JvmStatic
    fun setActivitySessionCount(value: Long) {
        AppBuild.preferenceStore().putLong("activity_session_count", value)
    }

    /**
     * Pairs with setActivityStopTimestamp: the millis are stored as a formatted string and parsed
     * back here, so the key has to be written in that format.
     */
    @JvmStatic
    val activityStopTimestamp: Long
        /**
         * Returns activity stop timestamp as time in millis
         */
        get() = TimeUtil.parseTimestamp(AppBuild.preferenceStore().getString("activity_stop_timestamp"))

    @JvmStatic
    fun setActivityStopTimestamp(value: Long) {
        val timeString = TimeUtil.formatTimestamp(value)
        putString("activity_stop_timestamp", timeString)
    }

    /**
     * Timestamp of the app destroy, in millis
     */
    @JvmStatic
    val appDestroyTimestamp: Long
        get() = TimeUtil.parseTimestamp(AppBuild.preferenceStore().getString("appDestroyTimestamp"))

    @JvmStatic
    fun setAppDestroyTimestamp(value: Long) {
        val timeString = TimeUtil.formatTimestamp(value)
        putString("appDestroyTimestamp", timeString)
    }

    @JvmStatic
    val appPauseTimestamp: Long
        get() = TimeUtil.parseTimestamp(AppBuild.preferenceStore().getString("app_pause_timestamp"))

    @JvmStatic
    fun setAppPauseTimestamp(value: Long) {
        val timeString = TimeUtil.formatTimestamp(value)
        putString("app_pause_timestamp", timeString)
    }

    /**
     * Generic access for boolean keys that have no named accessor; the caller supplies both the
     * key and the default.
     */
    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return AppBuild.preferenceStore().getBooleanOr(key, defaultValue)
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        AppBuild.preferenceStore().putBoolean(key, value)
    }

    @JvmStatic
    fun getClientId(): String? = AppBuild.preferenceStore().getString("clientId")

    /**
     * Passing null deletes the stored client id through putString.
     */
    @JvmStatic
    fun setClientId(value: String?) {
        putString("clientId", value)
    }

    @JvmStatic
    val lastBannerProviders: String?
        get() = AppBuild.preferenceStore().getStringOr("last_banner_providers")

    @JvmStatic
    fun setLastBannerProviders(value: String?) {
        putString("last_banner_providers", value)
    }

    @JvmStatic
    val lastConnectedRootDomainId: String?
        get() = AppBuild.preferenceStore().getStringOr("lastConnectedRootDomainId")

    @JvmStatic
    fun setLastConnectedRootDomainTimestamp(value: Long) {
        val timeString = TimeUtil.formatTimestamp(value)
        putString("lastConnectedRootDomainTimestamp", timeString)
    }

    @JvmStatic
    fun setLastConnectedRootDomainId(value: String?) {
        putString("lastConnectedRootDomainId", value)
    }

    /**
     * Tracked banner provider id
     */
    @JvmStatic
    val lastGoodBannerProviderId: String?
        get() = AppBuild.preferenceStore().getStringOr("last_good_banner_provider_id")

    @JvmStatic
    fun setLastGoodBannerProviderId(value: String?) {
        putString("last_good_banner_provider_id", value)
    }

    /**
     * Tracked native provider id
     */
    @JvmStatic
    val lastGoodNativeProviderId: String?
        get() = AppBuild.preferenceStore().getStringOr("last_good_native_provider_id")

    @JvmStatic
    fun setLastGoodNativeProviderId(value: String?) {
        putString("last_good_native_provider_id", value)
    }

    /**
     * Tracked rewarded video provider id
     */
    @JvmStatic
    val lastGoodRewardedProviderId: String?
        get() = AppBuild.preferenceStore().getStringOr("last_good_rewarded_provider_id")

    @JvmStatic
    fun setLastGoodRewardedProviderId(value: String?) {
        putString("last_good_rewarded_provider_id", value)
    }

    var lastHomeCountryCode: String?
        get() = AppBuild.preferenceStore().getStringOr("last_home_country_code", null)
        set(value) {
            if (lastHomeCountryCode == value) return
            AppBuild.preferenceStore().putString("last_home_country_code", value)
        }

    @JvmStatic
    val lastNativeProviders: String?
        get() = AppBuild.preferenceStore().getStringOr("last_native_providers")

    @JvmStatic
    fun setLastNativeProviders(value: String?) {
        putString("last_native_providers", value)
    }

    @JvmStatic
    val lastRewardedProviders: String?
        get() = AppBuild.preferenceStore().getStringOr("last_rewarded_providers")

    @JvmStatic
    fun setLastRewardedProviders(value: String?) {
        putString("last_rewarded_providers", value)
    }

    /**
     * Returns -1 when no version code has been stored yet.
     */
    @JvmStatic
    fun getLastVersionCode(): Int = AppBuild.preferenceStore().getIntOr("last_version_code", -1)

    @JvmStatic
    fun setLastVersionCode(value: Int) {
        AppBuild.preferenceStore().putInt("last_version_code", value)
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    @JvmStatic
    fun getLaunchCount(): Long = AppBuild.preferenceStore().getLongOr("launchCount", 0)

    @JvmStatic
    fun setLaunchCount(value: Long) {
        AppBuild.preferenceStore().putLong("launchCount", value)
    }

    @JvmStatic
    var isLandscapeMovedToStorage: Boolean
        get() = AppBuild.preferenceStore().getBoolean("landscape_moved_to_storage")
        set(value) {
            AppBuild.preferenceStore().putBoolean("landscape_moved_to_storage", value)
        }

    @JvmStatic
    var newLandscapesCheckGmt: Long
        get() = AppBuild.preferenceStore().getLong("new_landscapes_check_gmt")
        set(value) {
            AppBuild.preferenceStore().putLong("new_landscapes_check_gmt", value)
        }

    @JvmStatic
    val isNewLandscapesNotificationPending: Boolean
        get() = AppBuild.preferenceStore().getBoolean("new_landscapes_notification_pending")

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) {
        AppBuild.preferenceStore().putBoolean("new_landscapes_notification_pending", value)
    }

    /**
     * Stored as a formatted timestamp string like the other timestamps here, unlike
     * newLandscapesCheckGmt, which is a raw long.
     */
    @JvmStatic
    var nextFilesPurgeGmt: Long
        get() = TimeUtil.parseTimestamp(AppBuild.preferenceStore().getString("nextFilesPurgeGmt"))
        set(value) {
            putString("nextFilesPurgeGmt", TimeUtil.formatTimestamp(value))
        }

    @JvmStatic
    val savedAuthorLandscapeCounter: Long
        get() = AppBuild.preferenceStore().getLongOr("savedAuthorLandscapeCounter", 0)

    @JvmStatic
    fun setSavedAuthorLandscapeCounter(value: Long) {
        AppBuild.preferenceStore().putLong("savedAuthorLandscapeCounter", value)
    }

    @JvmStatic
    fun getUserRootDomain(): String? = AppBuild.preferenceStore().getStringOr("userRootDomain")

    @JvmStatic
    fun setUserRootDomain(value: String?) {
        putString("userRootDomain", value)
    }

    /**
     * Defaults to true when the key is absent; this object offers no setter for it.
     */
    @JvmStatic
    val isAdsEnabled: Boolean
        get() = AppBuild.preferenceStore().getBooleanOr("ads_enabled", true)

    @JvmStatic
    var isFixAerisStationPrefixesMigrated: Boolean
        get() = AppBuild.preferenceStore().getBoolean("fix_aeris_station_prefixes_migrated_2")
        set (value) {
            AppBuild.preferenceStore().putBoolean("fix_aeris_station_prefixes_migrated_2", value)
        }

    @JvmStatic
    var isPrefLocationOnboardingSeen: Boolean
        get() = AppBuild.preferenceStore().getBoolean("pref_location_onboarding_seen")
        set(value) {
            AppBuild.preferenceStore().putBoolean("pref_location_onboarding_seen", value)
        }

    /**
     * Stores the value, or removes the key when the value is null
     */
    @JvmStatic
    fun putString(key: String, value: String?) {
        // Removing the key rather than storing null means a later read sees the key as absent.
        if (value != null) {
            AppBuild.preferenceStore().putString(key, value)
        } else {
            AppBuild.preferenceStore().remove(key)
        }
    }
}
