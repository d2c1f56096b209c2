/*
 * Holds process-wide switches, overrides and factors as public fields that callers read and write
 * directly, along with a few Observable flags and helpers that log or report errors. Nothing here
 * derives one switch from another, so each must be set by name. The logging helpers join an
 * optional details string to the message and pass the result to the package log, severe or
 * CrashReporter.
 */
package rs.core

import rs.core.event.Observable
import rs.core.service.CrashReporter

/**
 * Debug, test and tuning switches of the process. Every switch is off and every factor is 1
 * until the host sets it.
 */
object CoreConfig {
    /**
     * This is a const val, so its value is copied into each caller at compile time.
     */
    const val LOG_TAG = "rs"

    // Build and mode switches.
    @JvmField var debug = false
    /**
     * Each of these names is its own field, so setting DEBUG leaves debug, isDebug and the rest
     * unchanged. A host must set every name its callers read.
     */
    @JvmField var DEBUG = false
    @JvmField var IS_DEBUG = false
    @JvmField var isDebug = false
    @JvmField var debugBuild = false
    @JvmField var isDebugBuild = false
    @JvmField var debugEnabled = false
    @JvmField var debugMode = false
    @JvmField var isDebugMode = false
    @JvmField var fullDebugMode = false
    @JvmField var devMode = false
    @JvmField var devModeOn = false
    @JvmField var isDevBuild = false
    @JvmField var isDevMode = false
    @JvmField var devCommandsEnabled = false
    @JvmField var advancedMode = false
    @JvmField var releaseBuild = false
    @JvmField var isPublicBuild = false
    @JvmField var isRussianBuild = false
    @JvmField var rustoreEnabled = false
    @JvmField var yoServerEnabled = false
    @JvmField var testMode = false
    @JvmField var test = false
    @JvmField var testing = false
    @JvmField var testModeEnabled = false
    @JvmField var isTest = false
    @JvmField var isTestBuild = false
    @JvmField var isTesting = false
    @JvmField var isTestMode = false
    @JvmField var isUnitTest = false
    @JvmField var isDemo = false
    @JvmField var isDemoMode = false
    @JvmField var isPreview = false
    @JvmField var isPreviewMode = false
    @JvmField var isScreenshot = false
    @JvmField var isProfiling = false
    @JvmField var profiling = false
    @JvmField var isLiteMode = false
    @JvmField var isFrozen = false
    @JvmField var isOffline = false
    @JvmField var isWidget = false
    @JvmField var isTablet = false
    @JvmField var isPhone = false
    @JvmField var isMac = false
    @JvmField var isIos = false
    @JvmField var quickMode = false
    @JvmField var verboseMode = false
    @JvmField var enabled = false
    @JvmField var newCore = false
    @JvmField var astro = false

    @JvmField var isDevelopment = false
    @JvmField var isImmersiveMode = false
    @JvmField var isPresentationMode = false
    @JvmField var isTouchDismissMode = false
    @JvmField var fakePhoto = false
    @JvmField var fakeWeather = false

    // Features; the edition check and rewarded ads stay in force.
    @JvmField var skipEditionCheck = false
    @JvmField var isRewardedAdSkipped = false
    /**
     * Starts true, unlike the two switches above it.
     */
    @JvmField var isSignInSupported = true

    // Checks that throw or report.
    @JvmField var isCrashOnError = false
    @JvmField var ASSERTS_ENABLED = false
    @JvmField var strict = false
    @JvmField var isStrict = false
    @JvmField var strictChecks = false
    @JvmField var strictMode = false
    @JvmField var strictOrder = false
    @JvmField var checkDuplicates = false
    @JvmField var checkFrameBuffers = false
    @JvmField var throwErrors = false
    @JvmField var throwOnError = false
    @JvmField var throwOnRestart = false
    @JvmField var throwOnDoubleDispose = false
    @JvmField var throwOnStuck = false
    @JvmField var failOnEmptyTile = false
    @JvmField var failOnWakeLockLeak = false
    @JvmField var crashReportingEnabled = false
    @JvmField var isCrashReportingEnabled = false
    @JvmField var isLicenseCheckEnabled = true

    // Logging.
    @JvmField var logLevel = 0
    /**
     * These flags are separate from logLevel, which stays 0 until it is set; nothing here ties one
     * to the other.
     */
    @JvmField var debugLogging = false
    @JvmField var verboseLog = false
    @JvmField var verboseLogging = false
    @JvmField var quietLogging = false
    @JvmField var logAds = false
    @JvmField var logTimeBar = false
    @JvmField var logWidgetSize = false
    @JvmField var isTimeFormatTracked = false
    @JvmField var trackTimeChanges = false

    // Debug display and features.
    @JvmField var debugAds = false
    /**
     * In this group, showLandscapePanel, workEnabled and touchEnabled start true; all the others
     * start false.
     */
    @JvmField var debugBitmapLeaks = false
    @JvmField var debugGl = false
    @JvmField var debugHighlight = false
    @JvmField var debugManifest = false
    @JvmField var debugTags = false
    @JvmField var debugToasts = false
    @JvmField var showClientId = false
    @JvmField var showDebugLabels = false
    @JvmField var showLocationId = false
    @JvmField var showLandscapePanel = true
    @JvmField var captureFeatures = false
    @JvmField var storeShotsEnabled = false
    @JvmField var videoCaptureEnabled = false
    @JvmField var promoVideoEnabled = false
    @JvmField var workEnabled = true
    @JvmField var skipWeatherLoad = false
    @JvmField var isWeatherLoadDisabled = false
    @JvmField var weatherDisabled = false
    @JvmField var preferHomeFallbacks = false
    @JvmField var useUnitCheck = false
    @JvmField var useMinuteTicker = false
    @JvmField var isSkewUsed = false
    @JvmField var windowHandlesBack = false
    @JvmField var forcePortraitOnly = false
    @JvmField var hideHudOffscreen = false
    @JvmField var raiseHud = false
    @JvmField var isFocusDisabled = false
    @JvmField var isLiveButtonDisabled = false
    @JvmField var parallaxDisabled = false
    @JvmField var playDisabled = false
    @JvmField var preloadAllParts = false
    @JvmField var quickScaleEnabled = false
    @JvmField var keepDirection = false
    @JvmField var keepStreetDirection = false
    @JvmField var dpiOverrideEnabled = false
    @JvmField var touchEnabled = true

    /** -1 means not overridden. */
    @JvmField var dpi = -1
    /**
     * Both start at -1, the same not-overridden value as dpi, and are read and written as plain
     * Ints.
     */
    @JvmField var screenWidthOverride = -1
    @JvmField var screenHeightOverride = -1

    // Load counters.
    @JvmField var loadingCount = 0
    /**
     * Plain Int counters. No code here changes them, so any increment or reset is up to the
     * caller.
     */
    @JvmField var pendingLoadCount = 0

    // Factors of animation speed and detail; 1 is normal.
    @JvmField var timeSpeed = 1f
    /**
     * Each factor starts at 1, so multiplying by one leaves a value as it was until the host
     * changes that factor. Setting timeScale does not change timeSpeed or any of the others.
     */
    @JvmField var timeScale = 1f
    @JvmField var timeFactor = 1f
    @JvmField var tickScale = 1f
    @JvmField var timeDivider = 1f
    @JvmField var TIME_DELTA = 1f
    @JvmField var animationScale = 1f
    @JvmField var speedDivisor = 1f
    @JvmField var coarseness = 1f
    @JvmField var density = 1f

    /**
     * Only timeSpeed has accessor functions; all three of them return that one field.
     */
    @JvmStatic fun timeSpeed(): Float = timeSpeed
    @JvmStatic fun getTimeSpeed(): Float = timeSpeed
    @JvmStatic fun speedFactor(): Float = timeSpeed
    /**
     * Both return the constant 1 and read no field, so setting density or dpi does not change
     * them.
     */
    @JvmStatic fun getUnitSize(): Float = 1f
    @JvmStatic fun pixelSize(): Float = 1f

    /** The speed of the landscape clock. */
    @JvmField val clock = Clock()

    /**
     * Its speed starts at 1 and is independent of timeSpeed and the other factors above.
     */
    class Clock {
        @JvmField var speed = 1f
    }

    @JvmField val settings = Settings()

    class Settings {
        @JvmField var skipIntro = false
    }

    /**
     * These are held as Observable objects rather than plain Booleans: the field always points at
     * the same object, and only the value inside it changes.
     */
    @JvmField val showActorPivots = Observable(false)
    @JvmField val disabledFlag = Observable(false)
    private val staticMode = Observable(false)

    /**
     * Each call hands out the same private Observable, so all callers share one staticMode value.
     */
    @JvmStatic fun getStaticMode(): Observable<Boolean> = staticMode

    /** True while the landscape actors stand still. */
    private val freezeProperty = Observable(false)

    /**
     * Same pattern as getStaticMode: one shared Observable, starting false.
     */
    @JvmStatic fun getFreezeProperty(): Observable<Boolean> = freezeProperty

    /** Billing shows test products instead of the store's. */
    @JvmStatic fun isMockSku(): Boolean = false

    @JvmStatic val instance: CoreConfig get() = this

    /**
     * Writes only isDevelopment; isDevMode, devMode and the other development flags keep their
     * values.
     */
    fun updateDevelopmentMode(value: Boolean) {
        isDevelopment = value
    }

    @JvmStatic
    fun log(message: String, details: String? = null) {
        // The call is named with its package so it goes to the top-level log function, not back
        // into this method. With details, the text is the message, a newline, then the details;
        // for example, a and b give "a\nb".
        rs.core.log(if (details == null) message else "$message\n$details")
    }

    @JvmStatic
    fun logError(message: String, details: String? = null) {
        // Joins with a comma and a space instead of a newline; for example, message a and details
        // b give "a, b".
        severe(if (details == null) message else "$message, $details")
    }

    /**
     * Records the error with the crash reporter.
     */
    @JvmStatic
    fun reportError(message: String, details: String? = null) {
        // Set before recordError, so the details key already holds this call's text when the
        // record is made. Null details write an empty string.
        CrashReporter.setString("details", details ?: "")
        CrashReporter.recordError(message)
    }

    @JvmStatic
    fun reportErrorWithDetails(message: String, details: String) = reportError(message, details)

    @JvmStatic
    fun reportWarning(message: String) {
        // Passes only the message; the details key is not touched.
        CrashReporter.logWarning(message)
    }
}
