/*
 * Answers what this build is and may do from two settings: storeType and tier. Nearly every
 * predicate reduces to isFree(), isSberDevice(), isRuStore(), or a check against one store, and
 * many methods are plain aliases of these. Debug flags come from CoreConfig, and server hosts from
 * ServerConfig. tier changes fire onEditionChange. locationManager must be assigned before it or
 * locations is read, and optionsManager() creates a manager on first use if none was set.
 */
package yo.core

import rs.core.CoreConfig
import rs.core.event.FunctionSignal
import rs.core.system.PreferenceStore
import rs.core.time.Moment
import yo.core.location.LocationManager2
import yo.core.options.OptionsManager
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig

/**
 * Facts of this build: store, tier (edition), feature availability and the server domains, with
 * the process-wide options and location manager that the model attaches at start.
 */
object AppBuild {
    /**
     * Every store predicate below reads this field, so changing it changes all their answers at
     * once.
     */
    @JvmField
    var storeType: StoreType = StoreType.PLAY_STORE

    @JvmStatic
    val store: StoreType
        get() = storeType

    /**
     * Fires with the new tier when it changes.
     */
    @JvmField
    val onEditionChange = FunctionSignal<Tier>()

    /**
     * Setting the same tier again fires nothing.
     */
    @JvmStatic
    var tier: Tier = Tier.FREE
        set(value) {
            if (field == value) return
            field = value
            onEditionChange.fire(value)
        }

    @JvmStatic
    val edition: Tier
        get() = tier

    private var processType: String? = null

    private var options: OptionsManager? = null

    /**
     * Reading it, or locations, before assignment throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var locationManager: LocationManager2

    @JvmStatic
    val locations: LocationManager2
        get() = locationManager

    /**
     * The app's clock; told of a change when the server time corrects the GMT offset.
     */
    @JvmField
    val clock = Moment()

    @JvmStatic
    fun setProcessType(type: String) {
        processType = type
    }

    @JvmStatic
    fun setOptions(options: OptionsManager) {
        this.options = options
    }

    /**
     * The first call without setOptions creates and keeps a new OptionsManager. A later setOptions
     * replaces that one.
     */
    @JvmStatic
    fun optionsManager(): OptionsManager = options ?: OptionsManager().also { options = it }

    @JvmStatic
    fun preferenceStore(): PreferenceStore = PreferenceStore

    // Servers. Every host is "<name>." + a domain, and the domain is the user's root domain when
    // one is set (PrefsStore.userRootDomain, the debug server choice), else the remote-config or
    // built-in one; the domain check may override it.

    @JvmStatic
    fun getServerDomain(): String = ServerConfig.resolveDomain(ServerConfig.overrideDomain ?: ServerConfig.getDomainId())

    /**
     * getDomain, getRootDomain, serverHost, getHost, getSiteHost and getAppId all return
     * getServerDomain()'s value.
     */
    @JvmStatic
    fun getDomain(): String = getServerDomain()

    @JvmStatic
    fun getRootDomain(): String = getServerDomain()

    /**
     * Skips ServerConfig.overrideDomain, so this gives the domain the override would replace.
     */
    @JvmStatic
    fun defaultDomain(): String = ServerConfig.resolveDomain(ServerConfig.getDomainId())

    @JvmStatic
    val serverHost: String
        get() = getServerDomain()

    @JvmStatic
    fun getHost(): String = serverHost

    @JvmStatic
    fun getSiteHost(): String = serverHost

    @JvmStatic
    fun getAppId(): String = getServerDomain()

    // Build kind

    @JvmStatic
    fun isDebug(): Boolean = CoreConfig.debugMode

    @JvmStatic
    val isDebugMode: Boolean
        get() = CoreConfig.debugMode

    @JvmStatic
    fun isDebugBuild(): Boolean = CoreConfig.debugMode

    @JvmStatic
    fun isReleaseMode(): Boolean = !CoreConfig.debugMode

    /**
     * Follows CoreConfig.fullDebugMode, not debugMode.
     */
    @JvmStatic
    val isDev: Boolean
        get() = CoreConfig.fullDebugMode

    @JvmStatic
    fun isDevelopmentBuild(): Boolean = CoreConfig.fullDebugMode

    @JvmStatic
    fun isTestBuild(): Boolean = CoreConfig.testMode

    @JvmStatic
    fun isLicenseTestingAllowed(): Boolean = CoreConfig.debugMode

    @JvmStatic
    fun isFree(): Boolean = tier == Tier.FREE

    @JvmStatic
    fun isFreeVersion(): Boolean = isFree()

    /**
     * Equal to hasBilling(), which is true only for the FREE tier outside the Amazon store.
     */
    @JvmStatic
    fun isPaidBuild(): Boolean = hasBilling()

    /**
     * Always false in this build.
     */
    @JvmStatic
    fun isWatch(): Boolean = false

    // Stores

    @JvmStatic
    fun isRuStore(): Boolean = storeType == StoreType.RUSTORE || storeType == StoreType.RUSTORE_BETA || storeType == StoreType.RUSTORE_TV

    /**
     * Includes all three RuStore variants through isRuStore(), plus the other Russian stores
     * listed.
     */
    @JvmStatic
    fun isRussianBuild(): Boolean = isRuStore() || storeType == StoreType.RUMARKET || storeType == StoreType.NASHSTORE ||
        storeType == StoreType.APPBAZAR || storeType == StoreType.SBER || storeType == StoreType.SBER_PORTAL

    @JvmStatic
    fun ru(): Boolean = isRussianBuild()

    @JvmStatic
    val isRuDistribution: Boolean
        get() = isRussianBuild()

    @JvmStatic
    val isXiaomi: Boolean
        get() = storeType == StoreType.XIAOMI

    @JvmStatic
    fun isSberDevice(): Boolean = storeType == StoreType.SBER || storeType == StoreType.SBER_PORTAL

    /**
     * Only BETA and FIREBASE count as non-market. Every other store, Sber included, is a market
     * build.
     */
    @JvmStatic
    fun isMarketBuild(): Boolean = storeType != StoreType.BETA && storeType != StoreType.FIREBASE

    @JvmStatic
    fun isSubscriptionStore(): Boolean = isRuStore() || storeType == StoreType.SAMSUNG_APPS

    /**
     * True on Play Store and on every RuStore variant.
     */
    @JvmStatic
    fun isRustoreAvailable(): Boolean = storeType == StoreType.PLAY_STORE || isRuStore()

    @JvmStatic
    fun isRuPaymentAvailable(): Boolean = isRustoreAvailable()

    // Billing and ads

    @JvmStatic
    fun hasBilling(): Boolean = isFree() && storeType != StoreType.AMAZON

    /**
     * The billing aliases here and below share hasBilling(). Example: tier FREE on AMAZON gives
     * false, and tier FREE on HUAWEI gives true for billing but false for isSaleAllowed().
     */
    @JvmStatic
    fun isBillingSupported(): Boolean = hasBilling()

    @JvmStatic
    fun isPurchaseAllowed(): Boolean = hasBilling()

    @JvmStatic
    fun isSaleAllowed(): Boolean = hasBilling() && storeType != StoreType.HUAWEI

    @JvmStatic
    val hasCards: Boolean
        get() = hasBilling()

    /**
     * Ads go with the free tier alone. Store does not matter here.
     */
    @JvmStatic
    fun isAdsBuild(): Boolean = isFree()

    @JvmStatic
    fun supportsAds(): Boolean = isAdsBuild()

    @JvmStatic
    fun isAdSupported(): Boolean = isAdsBuild()

    /**
     * The free tier alone is not enough: the user's PrefsStore.isAdsEnabled must also be true.
     */
    @JvmStatic
    fun isAdsEnabled(): Boolean = isAdsBuild() && PrefsStore.isAdsEnabled

    /**
     * Example: a free build on the BETA store supports ads but not exit ads.
     */
    @JvmStatic
    fun areExitAdsSupported(): Boolean = isAdsBuild() && isMarketBuild()

    @JvmStatic
    fun isRewardEnabled(): Boolean = isAdsBuild()

    // Features

    @JvmStatic
    fun isNotificationsEnabled(): Boolean = !isSberDevice()

    @JvmStatic
    val isNotificationsAvailable: Boolean
        get() = isNotificationsEnabled()

    @JvmStatic
    fun isTemperatureNotificationAvailable(): Boolean = isNotificationsEnabled()

    @JvmStatic
    fun isWeatherAlertsSupported(): Boolean = true

    /**
     * Alarms are off on SBER and SBER_PORTAL. The other alarm aliases follow this.
     */
    @JvmStatic
    fun isAlarmSupported(): Boolean = !isSberDevice()

    @JvmStatic
    fun isAlarmClockSupported(): Boolean = isAlarmSupported()

    @JvmStatic
    fun isAlarmClockEnabled(): Boolean = isAlarmSupported()

    @JvmStatic
    val isAlarmClockAvailable: Boolean
        get() = isAlarmSupported()

    @JvmStatic
    fun isWallpaperSupported(): Boolean = !isSberDevice()

    @JvmStatic
    val isWallpaperAvailable: Boolean
        get() = isWallpaperSupported()

    @JvmStatic
    val isWidgetsAvailable: Boolean
        get() = !isSberDevice()

    @JvmStatic
    fun isDaydreamAvailable(): Boolean = true

    @JvmStatic
    val isParallaxAvailable: Boolean
        get() = true

    /**
     * Radar and map are off only on Huawei. Other stores, Sber included, keep them.
     */
    @JvmStatic
    fun isRadarSupported(): Boolean = storeType != StoreType.HUAWEI

    @JvmStatic
    fun isRadarAvailable(): Boolean = isRadarSupported()

    @JvmStatic
    fun isMapSupported(): Boolean = storeType != StoreType.HUAWEI

    @JvmStatic
    fun isShareSupported(): Boolean = !isSberDevice()

    @JvmStatic
    fun canShare(): Boolean = isShareSupported()

    @JvmStatic
    fun isRateSupported(): Boolean = !isSberDevice()

    @JvmStatic
    val isRateAvailable: Boolean
        get() = isRateSupported()

    @JvmStatic
    fun isMailSupported(): Boolean = !isSberDevice()

    /**
     * Only PLAY_STORE. Every other store, RuStore included, gives false.
     */
    @JvmStatic
    fun isInAppUpdateSupported(): Boolean = storeType == StoreType.PLAY_STORE

    @JvmStatic
    fun isUserLandscapesSupported(): Boolean = !isSberDevice()

    @JvmStatic
    fun isPhotoLandscapeEnabled(): Boolean = isUserLandscapesSupported()

    @JvmStatic
    fun supportsAccounts(): Boolean = storeType != StoreType.HUAWEI

    /**
     * isEmbedded and every immersive variant below are the same test as isSberDevice().
     */
    @JvmStatic
    fun isEmbedded(): Boolean = isSberDevice()

    @JvmStatic
    fun isImmersive(): Boolean = isSberDevice()

    @JvmStatic
    fun isImmersiveMode(): Boolean = isSberDevice()

    @JvmStatic
    fun isImmersiveSupported(): Boolean = isSberDevice()

    @JvmStatic
    fun isImmersiveSticky(): Boolean = isSberDevice()

    /**
     * Always false.
     */
    @JvmStatic
    fun usesLegacyInsets(): Boolean = false
}
