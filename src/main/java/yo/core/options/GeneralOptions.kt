/*
 * Keeps the app-wide options under the "general" node as one singleton: tutorial and guide flags,
 * reminder counters, timestamps, per-offer launch counters, seen-feature ids, and child nodes for
 * parallax, fun, suspend, app update, selected landscapes and four guides. Most property setters
 * pass the old and new value to invalidateOnChange before storing, while map-backed state and
 * nullable overrides call invalidate() themselves. doReadJson and doWriteJson map each property to
 * a JSON key, and the read defaults match the initializers. Timestamps travel as strings through
 * TimeUtil, and offer counters and seen features are stored under generated keys.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.long
import rs.core.json.JsonUtil
import rs.core.system.DeviceBrand
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import yo.core.AppBuild

object GeneralOptions : OptionsNode("general") {
    /**
     * Schedule for one offer id, created on first use by getOrCreateOfferCounter; launchCount
     * holds a session number as set by advanceOfferLaunch, launchDelta the step to the next one.
     */
    class OfferLaunchCounter {
        var launchCount = 0L
        var launchDelta = 0L
    }

    /**
     * Every setter in this shape hands the previous and new values to invalidateOnChange before
     * writing the field, so the node sees the change before the field changes.
     */
    var tutorial_complete = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var tutorial_inspector_complete = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var tutorial_swipe_down_complete = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var tutorial_swipe_down_cancelled = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var was_hud_swiped_down = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var was_hud_swiped_up = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var is_notification_permission_requested = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var is_ru_subscription_offered = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var photo_landscape_made = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    @JvmStatic
    var isLandscapeWasSelected = false // was any landscape ever selected
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    @JvmStatic
    var isLandscapeButtonTapped = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Held as a Long in memory but written as a string via TimeUtil.formatTimestamp under
     * "landscapeButtonTapTimestamp", then parsed back with parseTimestamp.
     */
    var landscape_button_tap_ts: Long = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var landscape_discovery_guide_remind_counter = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var report_weather_guide_remind_counter = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var radar_button_guide_remind_counter: Int = 0
        set(value) {
                invalidateOnChange(field, value)
                field = value
        }
    var notificationPermissionGuideRemindCounter: Int = 0
        set(value) {
                invalidateOnChange(field, value)
                field = value
        }
    /**
     * Plain field with no setter hook, unlike its neighbours; doReadJson and doWriteJson still
     * carry it under "showExternalStorageAlert" with a default of true.
     */
    var showExternalStorageAlert = true

    /**
     * The free edition warns when the unlimited edition is installed too (MainFragment).
     */
    private var dualInstallWarningEnabled = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var animatePhotoLandscapes = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var showIceInPhotoLandscapes = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    /**
     * Not persisted: it starts true, and init turns it false when DeviceInfo reports an SDK below
     * 21. It only applies while showWaterInPhotoLandscapes is null.
     */
    var showWaterInPhotoLandscapesDefault = true

    /**
     * Null means "follow showWaterInPhotoLandscapesDefault". Read with getBooleanOrNull, so a
     * missing key stays null. Written as a JsonPrimitive only when non-null; otherwise null goes
     * to putValue.
     */
    private var showWaterInPhotoLandscapes: Boolean? = null

    /**
     * Three states: true, false or null for unset. It is carried through JSON the same way as
     * showWaterInPhotoLandscapes and has no setter hook.
     */
    var showDeviceTimeZoneForHome: Boolean? = null

    var gmtCorrectionMinutes = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var showIceDefault = true

    /**
     * Rate button click time
     */
    var rateClickedGmt = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Kept as a string; getInstallVersionCodeInt turns it into an Int, with -1 when it is null.
     */
    var installVersionCode: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    // Edition conflict checks: the unlimited edition's reminder to remove the free one, and the
    // free edition's warning when the unlimited one is installed too. Both on unless switched off.
    private var freeAppReminderEnabled = true

    var radarLastUseTimestamp = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var screenSwipeLastUseTimestamp = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var screenSwipeGuideRemindCounter = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }


    /**
     * Starts at 5, and doReadJson uses 5 as the default too, so a fresh install and an empty JSON
     * object agree.
     */
    var radarTrialDaysLeft = 5
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * The JSON key is spelled exactly like the property, version suffix included; renaming either
     * one drops the stored value on the next read.
     */
    var werePhotoLandscapesUpgradedForYoWindow_2_4 = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var wereRegionsUpgradedForYoWindow_2_7 = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Persisted under "wasLandscapeButtonMoved_2_35", not under the property name; read and write
     * must keep using that key together.
     */
    @JvmStatic
    var wasLandscapeButtonMoved = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var showExitConfirmation = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var skipPsi = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var lastTemperatureLeapCheckGmt: Long = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Raw epoch Long written with setLong under the snake-case key "last_rain_check_gmt", unlike
     * the string timestamps above. It has no setter hook.
     */
    var lastRainCheckGmt: Long = 0L

    /**
     * Whether the home follows the city rather than its district; unset means it does.
     */
    var useCity: Boolean? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * The name of the folder where YoWindow stores data
     */
    var storageYoWindowFolder: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var lastSaleDate = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var rateSeenGmt = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }


    var randomLandscapeOfferSeen = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var openAnyLandscapeSeen = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** Set once the system prompt for the notification permission gave a result; the guide then stays off. */
    var notificationPermissionRequested = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** Set once the RuStore subscription offer was seen. */
    var ruSubscriptionOffered = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * The initial value comes from isKeepScreenOnDefault(), and doReadJson falls back to the same
     * call when the key is missing.
     */
    var keepScreenOn = isKeepScreenOnDefault()
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var wasBillingLoginWallSeen = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Each GuideOptions gets its own node name and its own show, timestamp and countdown; init
     * attaches all four as children.
     */
    val backgroundLocationDisabledGuide = GuideOptions("backgroundLocationDisabledGuide")
    val alarmNotificationDisabledGuide = GuideOptions("alarmNotificationDisabledGuide")
    val authoredLandscapesAndroidQMigrationGuide = GuideOptions("authoredLandscapesAndroidQMigrationGuide")
    val paymentIsBackSoonRu = GuideOptions("paymentIsBackSoonRu")

    val selectedLandscapesOptions = SelectedLandscapesOptions

    val parallaxOptions = ParallaxOptions

    val funOptions = FunOptions

    fun getSuspendOption(): SuspendOption = SuspendOption

    val appUpdateOptions = AppUpdateOptions

    /**
     * Linked map, so doWriteJson emits counters in the order their ids were first touched. It is
     * filled by the setters and by the suffix scan in doReadJson.
     */
    private val offerLaunchCounters = linkedMapOf<String, OfferLaunchCounter>()

    /**
     * Membership is the whole state: doWriteJson stores each id as "featureSeen_<id>": true, and
     * doReadJson adds back any key with that prefix.
     */
    private val seenFeatureIds = mutableSetOf<String>()

    /**
     * Runs after the property initializers above it, so the SDK check overrides the initial true
     * of showWaterInPhotoLandscapesDefault before anything reads it.
     */
    init {
        if (DeviceInfo.isAvailable() && DeviceInfo.getSdkVersion() < 21) {
            showWaterInPhotoLandscapesDefault = false
        }

        // The nested objects become children of this node here; SuspendOption is attached directly
        // because it is exposed through getSuspendOption() rather than a property.
        addChild(selectedLandscapesOptions)
        addChild(parallaxOptions)
        addChild(funOptions)
        addChild(SuspendOption)
        addChild(appUpdateOptions)

        addChild(backgroundLocationDisabledGuide)
        addChild(alarmNotificationDisabledGuide)
        addChild(authoredLandscapesAndroidQMigrationGuide)
        addChild(paymentIsBackSoonRu)
    }

    @JvmStatic
    fun isFeatureSeen(featureId: String): Boolean {
        // Membership test only; the set is filled by markFeatureSeen or by "featureSeen_" keys
        // during doReadJson.
        return seenFeatureIds.contains(featureId)
    }

    @JvmStatic
    fun markFeatureSeen(featureId: String) {
        // A repeat call for an id already present returns here without calling invalidate().
        if (seenFeatureIds.contains(featureId)) return
        seenFeatureIds.add(featureId)
        invalidate()
    }

    @JvmStatic
    fun resetOfferLaunch(id: String) {
        setOfferLaunchDelta(id, getDefaultOfferDelta(id))
        setOfferLaunchCount(id, 0)
    }

    @JvmStatic
    fun getOfferLaunchCount(id: String): Long = offerLaunchCounters[id]?.launchCount ?: 0L
    @JvmStatic
    fun setOfferLaunchCount(id: String, count: Long) {
        offerLaunchCounters.getOrCreateOfferCounter(id).launchCount = count
        invalidate()
    }

    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long = offerLaunchCounters[id]?.launchDelta ?: 2L
    @JvmStatic
    fun setOfferLaunchDelta(id: String, delta: Long) {
        offerLaunchCounters.getOrCreateOfferCounter(id).launchDelta = delta
        invalidate()
    }

    /**
     * The next launch count uses the old delta, and only the stored delta is multiplied. Example:
     * activitySessionCount 7, delta 2, factor 3 gives delta 6 and launch count 9. A later call at
     * session 9 gives delta 18 and count 15. Each setter calls invalidate(), so one call
     * invalidates twice.
     */
    fun advanceOfferLaunch(id: String, factor: Int) {
        val launchOrdinal = PrefsStore.activitySessionCount
        val delta = getOfferLaunchDelta(id)
        setOfferLaunchDelta(id, delta * factor)
        setOfferLaunchCount(id, launchOrdinal + delta)
    }

    /**
     * The timestamp is refreshed on every tap, but the flag is assigned only on the first one, so
     * later taps skip its setter.
     */
    fun onLandscapeButtonTapped() {
        landscape_button_tap_ts = TimeUtil.getCurrentTime()
        if (isLandscapeButtonTapped) return
        isLandscapeButtonTapped = true
    }

    /**
     * Each assignment goes through the property setter, so loading values that differ from the
     * current ones passes through invalidateOnChange as if they were user changes. The defaults
     * given here match the initializers.
     */
    override fun doReadJson(element: JsonObject?) {
        tutorial_complete = JsonUtil.getBoolean(element, "tutorialComplete", false)
        tutorial_inspector_complete = JsonUtil.getBoolean(element, "tutorialInspectorComplete", false)
        tutorial_swipe_down_complete = JsonUtil.getBoolean(element, "tutorialSwipeDownComplete", false)
        tutorial_swipe_down_cancelled = JsonUtil.getBoolean(element, "tutorialSwipeDownCancelled", false)
        was_hud_swiped_down = JsonUtil.getBoolean(element, "wasHudSwipedDown", false)
        was_hud_swiped_up = JsonUtil.getBoolean(element, "wasHudSwipedUp", false)
        is_notification_permission_requested = JsonUtil.getBoolean(element, "isNotificationPermissionRequested", false)
        is_ru_subscription_offered = JsonUtil.getBoolean(element, "isRuSubscriptionOffered", false)
        photo_landscape_made = JsonUtil.getBoolean(element, "photoLandscapeMade", false)
        isLandscapeWasSelected = JsonUtil.getBoolean(element, "landscapeWasSelected", false)
        isLandscapeButtonTapped = JsonUtil.getBoolean(element, "landscapeButtonTapped", false)
        // Timestamps are stored as strings; the key is looked up with getString and converted by
        // TimeUtil.parseTimestamp, the reverse of formatTimestamp in doWriteJson.
        landscape_button_tap_ts = TimeUtil.parseTimestamp(JsonUtil.getString(element, "landscapeButtonTapTimestamp"))
        landscape_discovery_guide_remind_counter = JsonUtil.getInt(element, "landscapeDiscoveryGuideRemindCounter", 0)
        report_weather_guide_remind_counter = JsonUtil.getInt(element, "reportWeatherGuideRemindCounter", 0)
        radar_button_guide_remind_counter = JsonUtil.getInt(element, "radarButtonGuideRemindCounter", 0)
        notificationPermissionGuideRemindCounter = JsonUtil.getInt(element, "notificationPermissionGuideRemindCounter", 0)
        showExternalStorageAlert = JsonUtil.getBoolean(element, "showExternalStorageAlert", true)
        dualInstallWarningEnabled = JsonUtil.getBoolean(element, "dualInstallWarningEnabled", true)
        animatePhotoLandscapes = JsonUtil.getBoolean(element, "animatePhotoLandscapes", true)
        showIceInPhotoLandscapes = JsonUtil.getBoolean(element, "showIceInPhotoLandscapes", true)
        showWaterInPhotoLandscapes = JsonUtil.getBooleanOrNull(element, "showWaterInPhotoLandscapes")
        showDeviceTimeZoneForHome = JsonUtil.getBooleanOrNull(element, "showDeviceTimeZoneForHome")
        gmtCorrectionMinutes = JsonUtil.getInt(element, "gmtCorrectionMinutes", 0)
        // Only when the key exists is the value copied into the preference store via
        // setImmersiveMode. doWriteJson writes no "immersiveMode" key, so after that copy the
        // value lives only in the preference store.
        if (JsonUtil.hasKey(element, "immersiveMode")) {
            setImmersiveMode(JsonUtil.getBoolean(element, "immersiveMode", false))
        }
        rateClickedGmt = TimeUtil.parseTimestamp(JsonUtil.getString(element, "rateClickedGmt"))
        installVersionCode = JsonUtil.getString(element, "installVersionCode")
        radarLastUseTimestamp = TimeUtil.parseTimestamp(JsonUtil.getString(element, "radarLastUseTimestamp"))
        screenSwipeLastUseTimestamp = TimeUtil.parseTimestamp(JsonUtil.getString(element, "screenSwipeLastUseTimestamp"))
        screenSwipeGuideRemindCounter = JsonUtil.getInt(element, "screenSwipeGuideRemindCounter", 0)
        radarTrialDaysLeft = JsonUtil.getInt(element, "radarTrialDaysLeft", 5)
        werePhotoLandscapesUpgradedForYoWindow_2_4 = JsonUtil.getBoolean(element, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = JsonUtil.getBoolean(element, "wereRegionsUpgradedForYoWindow_2_7", false)
        wasLandscapeButtonMoved = JsonUtil.getBoolean(element, "wasLandscapeButtonMoved_2_35", false)
        showExitConfirmation = JsonUtil.getBoolean(element, "showExitConfirmation", true)
        skipPsi = JsonUtil.getBoolean(element, "skipPsi", false)
        lastTemperatureLeapCheckGmt = JsonUtil.getLong(element, "lastTemperatureLeapCheckGmt", 0L)
        lastRainCheckGmt = JsonUtil.getLong(element, "last_rain_check_gmt", 0L)
        useCity = JsonUtil.getBooleanOrNull(element, "useCity")
        storageYoWindowFolder = JsonUtil.getString(element, "storageYoWindowFolder")
        lastSaleDate = TimeUtil.parseTimestamp(JsonUtil.getString(element, "lastSaleDate"))
        rateSeenGmt = TimeUtil.parseTimestamp(JsonUtil.getString(element, "rateSeenGmt"))
        randomLandscapeOfferSeen = JsonUtil.getBoolean(element, "randomLandscapeOfferSeen", false)
        openAnyLandscapeSeen = JsonUtil.getBoolean(element, "openAnyLandscapeSeen", false)
        notificationPermissionRequested = JsonUtil.getBoolean(element, "notificationPermissionRequested", false)
        ruSubscriptionOffered = JsonUtil.getBoolean(element, "ruSubscriptionOffered", false)
        keepScreenOn = JsonUtil.getBoolean(element, "keepScreenOn", isKeepScreenOnDefault())
        wasBillingLoginWallSeen = JsonUtil.getBoolean(element, "wasBillingLoginWallSeen", false)
        freeAppReminderEnabled = JsonUtil.getBoolean(element, "freeAppReminderEnabled", true)

        // Second pass over every key, for the generated ones: "<id>OfferLaunchCount",
        // "<id>OfferLaunchDelta" and "featureSeen_<id>". A key such as
        // "photoLandscapeOfferLaunchCount" sets launchCount for id "photoLandscape". A key can
        // match both a suffix test and the prefix test.
        element?.entries?.forEach {
            val offerLaunchCountId = it.key.stripSuffix("OfferLaunchCount")
            if (offerLaunchCountId != null) {
                // The value must be a JsonPrimitive holding a number; anything else fails the cast
                // or the long conversion.
                offerLaunchCounters.getOrCreateOfferCounter(offerLaunchCountId).launchCount = (it.value as JsonPrimitive).long
            }
            val offerLaunchDeltaId = it.key.stripSuffix("OfferLaunchDelta")
            if (offerLaunchDeltaId != null) {
                offerLaunchCounters.getOrCreateOfferCounter(offerLaunchDeltaId).launchDelta = (it.value as JsonPrimitive).long
            }

            // Only the key's presence counts here; its stored boolean is not read.
            val featureSeenId = it.key.stripPrefix("featureSeen_")
            if (featureSeenId != null) {
                seenFeatureIds.add(featureSeenId)
            }
        }
    }

    /**
     * Mirrors doReadJson key by key; the with-default setters take the same defaults that reading
     * uses.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBooleanWithDefault(parent, "tutorialComplete", tutorial_complete, false)
        JsonUtil.setBooleanWithDefault(parent, "tutorialInspectorComplete", tutorial_inspector_complete, false)
        JsonUtil.setBooleanWithDefault(parent, "tutorialSwipeDownComplete", tutorial_swipe_down_complete, false)
        JsonUtil.setBooleanWithDefault(parent, "tutorialSwipeDownCancelled", tutorial_swipe_down_cancelled, false)
        JsonUtil.setBooleanWithDefault(parent, "wasHudSwipedDown", was_hud_swiped_down, false)
        JsonUtil.setBooleanWithDefault(parent, "wasHudSwipedUp", was_hud_swiped_up, false)
        JsonUtil.setBooleanWithDefault(parent, "isNotificationPermissionRequested", is_notification_permission_requested, false)
        JsonUtil.setBooleanWithDefault(parent, "isRuSubscriptionOffered", is_ru_subscription_offered, false)
        JsonUtil.setBooleanWithDefault(parent, "photoLandscapeMade", photo_landscape_made, false)
        JsonUtil.setBooleanWithDefault(parent, "landscapeWasSelected", isLandscapeWasSelected, false)
        JsonUtil.setBooleanWithDefault(parent, "landscapeButtonTapped", isLandscapeButtonTapped, false)
        JsonUtil.setInt(parent, "landscapeDiscoveryGuideRemindCounter", landscape_discovery_guide_remind_counter)
        JsonUtil.setInt(parent, "reportWeatherGuideRemindCounter", report_weather_guide_remind_counter)
        JsonUtil.setInt(parent, "radarButtonGuideRemindCounter", radar_button_guide_remind_counter)
        JsonUtil.setInt(parent, "notificationPermissionGuideRemindCounter", notificationPermissionGuideRemindCounter)
        JsonUtil.setString(parent, "landscapeButtonTapTimestamp", TimeUtil.formatTimestamp(landscape_button_tap_ts))

        JsonUtil.setBooleanWithDefault(parent, "showExternalStorageAlert", showExternalStorageAlert, true)
        JsonUtil.setBooleanWithDefault(parent, "dualInstallWarningEnabled", dualInstallWarningEnabled, true)
        JsonUtil.setBooleanWithDefault(parent, "animatePhotoLandscapes", animatePhotoLandscapes, true)
        JsonUtil.setBooleanWithDefault(parent, "showIceInPhotoLandscapes", showIceInPhotoLandscapes, true)
        JsonUtil.putValue(parent, "showWaterInPhotoLandscapes", showWaterInPhotoLandscapes?.let { JsonPrimitive(it) })
        JsonUtil.putValue(parent, "showDeviceTimeZoneForHome", showDeviceTimeZoneForHome?.let { JsonPrimitive(it) })
        JsonUtil.setInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
        JsonUtil.setString(parent, "rateClickedGmt", TimeUtil.formatTimestamp(rateClickedGmt))
        JsonUtil.setString(parent, "installVersionCode", installVersionCode)
        JsonUtil.setString(parent, "radarLastUseTimestamp", TimeUtil.formatTimestamp(radarLastUseTimestamp))
        JsonUtil.setString(parent, "screenSwipeLastUseTimestamp", TimeUtil.formatTimestamp(screenSwipeLastUseTimestamp))
        JsonUtil.setInt(parent, "screenSwipeGuideRemindCounter", screenSwipeGuideRemindCounter)
        JsonUtil.setInt(parent, "radarTrialDaysLeft", radarTrialDaysLeft)
        JsonUtil.setBoolean(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4)
        JsonUtil.setBoolean(parent, "wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7)
        JsonUtil.setBoolean(parent, "wasLandscapeButtonMoved_2_35", wasLandscapeButtonMoved)
        JsonUtil.setBoolean(parent, "showExitConfirmation", showExitConfirmation)
        JsonUtil.setBoolean(parent, "skipPsi", skipPsi)
        JsonUtil.setLong(parent, "lastTemperatureLeapCheckGmt", lastTemperatureLeapCheckGmt)
        JsonUtil.setLong(parent, "last_rain_check_gmt", lastRainCheckGmt)
        JsonUtil.putValue(parent, "useCity", useCity?.let { JsonPrimitive(it) })
        JsonUtil.setString(parent, "storageYoWindowFolder", storageYoWindowFolder)
        JsonUtil.setString(parent, "lastSaleDate", TimeUtil.formatTimestamp(lastSaleDate))
        JsonUtil.setString(parent, "rateSeenGmt", TimeUtil.formatTimestamp(rateSeenGmt))
        JsonUtil.setBoolean(parent, "randomLandscapeOfferSeen", randomLandscapeOfferSeen)
        JsonUtil.setBoolean(parent, "openAnyLandscapeSeen", openAnyLandscapeSeen)
        JsonUtil.setBoolean(parent, "notificationPermissionRequested", notificationPermissionRequested)
        JsonUtil.setBoolean(parent, "ruSubscriptionOffered", ruSubscriptionOffered)
        JsonUtil.setBoolean(parent, "keepScreenOn", keepScreenOn)
        JsonUtil.setBoolean(parent, "wasBillingLoginWallSeen", wasBillingLoginWallSeen)
        JsonUtil.setBooleanWithDefault(parent, "freeAppReminderEnabled", freeAppReminderEnabled, true)

        // Each counter produces two keys, id + "OfferLaunchCount" and id + "OfferLaunchDelta",
        // which the suffix scan in doReadJson splits back into the id.
        offerLaunchCounters.forEach {
            JsonUtil.setLong(parent, it.key + "OfferLaunchCount", it.value.launchCount)
            JsonUtil.setLong(parent, it.key + "OfferLaunchDelta", it.value.launchDelta)
        }

        // Written as true, with a key the prefix scan in doReadJson recognizes.
        seenFeatureIds.forEach {
            JsonUtil.setBoolean(parent, "featureSeen_$it", true)
        }
    }

    /**
     * Needs all four flags; the swipe-down tutorial flags are not part of this check.
     */
    fun isTutorialAndHudComplete(): Boolean {
        return tutorial_complete && tutorial_inspector_complete && was_hud_swiped_down && was_hud_swiped_up
    }

    /**
     * Example: on SDK 19 with nothing stored, this returns false from the default; once true is
     * set, it returns true on every device.
     */
    fun isShowWaterInPhotoLandscapes(): Boolean {
        return showWaterInPhotoLandscapes ?: showWaterInPhotoLandscapesDefault
    }

    /**
     * Compares against the effective value, so setting the value the default already gives leaves
     * the field null and it keeps following the default. The field has no setter hook, so
     * invalidate() is called explicitly.
     */
    fun setShowWaterInPhotoLandscapes(value: Boolean) {
        if (isShowWaterInPhotoLandscapes() == value) return
        showWaterInPhotoLandscapes = value
        invalidate()
    }

    fun isAlwaysEnabled(): Boolean = true

    fun isFreeAppReminderEnabled(): Boolean = freeAppReminderEnabled

    fun isDualInstallWarningEnabled(): Boolean = dualInstallWarningEnabled

    /** getInstallVersionCodeInt() as a property, as the guides read it. */
    val installVersionCodeInt: Int
        @JvmName("installVersionCodeIntValue") get() = getInstallVersionCodeInt()

    fun getInstallVersionCodeInt(): Int {
        // Null gives -1; a stored string that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        return installVersionCode?.let { Integer.parseInt(it) } ?: -1
    }

    /**
     * Read from AppBuild's preference store rather than this node's JSON, with false when the key
     * is absent.
     */
    fun isImmersiveMode(): Boolean = AppBuild.preferenceStore().getBooleanOr("immersiveMode", false)

    fun setImmersiveMode(value: Boolean) {
        AppBuild.preferenceStore().putBoolean("immersiveMode", value)
        invalidate()
    }

    /**
     * Constant true; both the initializer of keepScreenOn and doReadJson's fallback go through it.
     */
    private fun isKeepScreenOnDefault(): Boolean {
        return true
    }

    /**
     * Unset gives false. Otherwise 24*60*60*1000 = 86,400,000, so the click must be more than one
     * day of milliseconds in the past.
     */
    fun isRateClickedMoreThanDayAgo(): Boolean {
        if (TimeUtil.isUnset(rateClickedGmt)) return false
        return TimeUtil.getCurrentTime() - rateClickedGmt > 24 * 60 * 60 * 1000
    }

    fun isRateSeenMoreThanYearAgo(): Boolean {
        // 365L keeps the product in Long: 31,536,000,000 is too large for Int. An unset
        // rateSeenGmt falls back to rateClickedGmt, and if both are unset the result is true.
        val year = 365L * 24 * 60 * 60 * 1000
        val rateSeen = if (TimeUtil.isUnset(rateSeenGmt)) {
            rateClickedGmt
        } else {
            rateSeenGmt
        }
        return if (TimeUtil.isUnset(rateSeen)) {
            true
        } else {
            return rateSeen + year < TimeUtil.getCurrentTime()
        }
    }

    /**
     * Child node "parallax" with a single flag, stored as "enabled" with a default of true.
     */
    object ParallaxOptions : OptionsNode("parallax") {
        var isEnabled = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(element: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(element, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBooleanWithDefault(parent, "enabled", isEnabled, true)
        }
    }

    object AppUpdateOptions : OptionsNode("appUpdate") {
        /**
         * Recomputed on each read of isBetaCheckDefault; it is false on devices DeviceBrand
         * reports as Huawei and true on all others.
         */
        private fun computeBetaCheckDefault() = DeviceBrand.isHuaweiDevice().not()

        var lastOfferVersionCode = 0L
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * Initialized from the isBetaCheckDefault getter. That getter has no backing field, so
         * calling it here during object initialization is valid even though it is declared below.
         */
        var checkBetaUpdates = isBetaCheckDefault
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * Getter only: each access calls computeBetaCheckDefault again instead of caching the
         * result.
         */
        val isBetaCheckDefault: Boolean
            get() =  computeBetaCheckDefault()

        override fun doReadJson(element: JsonObject?) {
            lastOfferVersionCode = JsonUtil.getLong(element, "lastOfferVersionCode", 0)
            // A missing key falls back to the device-dependent default, while doWriteJson always
            // writes the current value with setBoolean.
            checkBetaUpdates = JsonUtil.getBoolean(element, "checkBetaUpdates", isBetaCheckDefault)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setLong(parent, "lastOfferVersionCode", lastOfferVersionCode)
            JsonUtil.setBoolean(parent, "checkBetaUpdates", checkBetaUpdates)
        }
    }

    /**
     * Whether landscapes keep running: the landscape controllers hand it to
     * LandscapeContext.setSuspended, where true means running.
     */
    object SuspendOption : OptionsNode("suspend") {
        /**
         * Private with no setter in this code, so only doReadJson changes it; isEnabled() exposes
         * it read-only.
         */
        private var enabled = true

        fun isEnabled(): Boolean = enabled

        override fun doReadJson(element: JsonObject?) {
            enabled = JsonUtil.getBoolean(element, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBooleanWithDefault(parent, "enabled", enabled, true)
        }
    }

    /**
     * Child node "fun" with one flag under "enabled", built the same way as ParallaxOptions.
     */
    object FunOptions : OptionsNode("fun") {
        var isEnabled = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(element: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(element, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBooleanWithDefault(parent, "enabled", isEnabled, true)
        }
    }


    object SelectedLandscapesOptions : OptionsNode("selectedLandscapes") {
        /**
         * Maps a landscape id to its flag, in insertion order; the ids are this node's own JSON
         * keys.
         */
        private val selectedIds = linkedMapOf<String, Boolean>()

        fun selectLandscape(id: String) {
            // Already true means no change and no invalidate(); an id stored as false or absent
            // becomes true.
            if (true == selectedIds[id]) return
            selectedIds[id] = true
            invalidate()
        }

        override fun doReadJson(element: JsonObject?) {
            // Every entry of this node's object is taken as id to boolean; a value that is not a
            // boolean JsonPrimitive fails here.
            element?.entries?.forEach {
                selectedIds[it.key] = (it.value as JsonPrimitive).boolean
            }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // After the base class writes, each id is written as its own key with its stored
            // boolean.
            super.doWriteJson(parent)
            selectedIds.entries.forEach {
                JsonUtil.setBoolean(parent, it.key, it.value)
            }
        }
    }


    /**
     * Reusable node for a guide: show (default true), countdown (default 0) and a timestamp kept
     * as a string through TimeUtil. Each instance is named by the string passed in.
     */
    class GuideOptions(name: String):  OptionsNode(name) {
        var show = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var timestamp: Long = 0
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var countdown = 0
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(element: JsonObject?) {
            // The defaults match the initializers and the defaults in doWriteJson, so a missing
            // key and an omitted one give the same value.
            show = JsonUtil.getBoolean(element, "show", true)
            countdown = JsonUtil.getInt(element, "countdown", 0)
            timestamp = TimeUtil.parseTimestamp(JsonUtil.getString(element, "timestamp"))
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setBooleanWithDefault(parent, "show", show, true)
            JsonUtil.setIntWithDefault(parent, "countdown", countdown, 0)
            JsonUtil.setString(parent, "timestamp", TimeUtil.formatTimestamp(timestamp))
        }
    }
}


/**
 * Declared on HashMap, so it works on the LinkedHashMap from linkedMapOf. A missing id gets a
 * fresh counter with 0 and 0, which is then stored; the caller overwrites one of the two fields.
 */
private fun HashMap<String, GeneralOptions.OfferLaunchCounter>.getOrCreateOfferCounter(id: String): GeneralOptions.OfferLaunchCounter {
    var counter = this[id]
    if (counter == null) {
        counter = GeneralOptions.OfferLaunchCounter()
        this[id] = counter
    }
    return counter
}

/**
 * Used only by resetOfferLaunch: "photoLandscape" resets to a step of 10, and every other id to 2.
 */
private fun getDefaultOfferDelta(id: String): Long = when (id) {
    "photoLandscape" -> 10L
    else -> 2L
}

/**
 * Returns the text before the suffix, or null when the suffix is absent; "xOfferLaunchDelta" with
 * "OfferLaunchDelta" gives "x".
 */
private fun String.stripSuffix(suffix: String): String? = if (this.endsWith(suffix)) {
    substring(0, this.length - suffix.length)
} else null

/**
 * Returns the text after the prefix, or null when the prefix is absent; "featureSeen_abc" with
 * "featureSeen_" gives "abc".
 */
private fun String.stripPrefix(prefix: String): String? = if (this.startsWith(prefix)) {
    substring(prefix.length)
} else null
