package yo.lib.mp.window.ui

import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings
import rs.core.util.ArrayUtils
import yo.lib.mp.model.ad.RewardedVideoResult

abstract class RewardedUnlockPanel(protected val title: String?, protected val description: String?, protected val featureCode: Int) {
    companion object {
    }

    protected lateinit var openFeatureCallback: () -> Unit
    var onRewardResult: ((RewardedVideoResult) -> Unit)? = null
    var subtitle: String? = null
    var unlockHint: String? = null
    /**
     * A non-null unlockHint replaces the translated default text.
     */
    protected val unlockText: String
        get() = unlockHint ?: LocalizedStrings.translate("Watch a short video to unlock the feature")
    private val supportedLocales: String? = null
    var purchaseUrl: String? = null
    var dialogTitle: String? = null

    var purchaseLabel: String = LocalizedStrings.translate("Get Full Version")

    val tryLabel: String
        get() = LocalizedStrings.translate("Try")

    val notNowLabel: String
        get() = LocalizedStrings.translate("Not now")

    val finalDayLabel: String
        get() = LocalizedStrings.translate("Final day")

    val daysLeftText: String
        get() {
            // Example: with daysLeft 3 this is the translated "Days left:" followed by " 3".
            return LocalizedStrings.translate("Days left:") + " " + daysLeft
        }

    var dismissible: Boolean = true

    /**
     * Whether the panel is up and waiting for the user; false while another screen (the landscape
     * organizer) stands over it. Assigning it shows or hides the panel through setBusy.
     */
    @set:JvmName("assignBusy")
    var busy: Boolean = false
        set(value) {
            field = value
            setBusy(value)
        }

    var daysLeft = 0

    /**
     * Any nonzero value counts, negative ones included.
     */
    val hasDaysLeft: Boolean
        get() = daysLeft != 0

    /**
     * By default watching goes through unlock(). Assigning a new lambda replaces that route.
     */
    var onWatch: () -> Unit = { unlock() }

    var onClose: (() -> Unit)? = null

    var enabled = true

    var showCloseButton = true

    var showWatchButton = true

    protected val featureName: String? = null

    val rewardEvent = FunctionSignal<RewardedVideoResult>()

    /**
     * openFeatureCallback is lateinit, so it must be assigned before any result other than a cancel
     * arrives, or this throws. onRewardResult and buy() run for every result, a cancel included.
     */
    protected fun handleRewardResult(result: RewardedVideoResult) {
        if (result.code != RewardedVideoResult.CANCELLED) {
            openFeatureCallback()
        }
        onRewardResult?.invoke(result)
        buy()
    }

    fun unlockWith(callback: () -> Unit) = doWatchVideo(callback)


    fun unlock() = doUnlock()

    fun buy() = doBuy()

    fun restore() = doRestore()

    abstract fun setBusy(busy: Boolean)

    protected abstract fun doUnlock()
    protected abstract fun doBuy()
    protected abstract fun doRestore()
    protected abstract fun doWatchVideo(callback: () -> Unit)

    /**
     * Same rule as in PromoPanel: the current language if listed, else "en" if listed, else null.
     * Ukrainian is matched as Russian.
     */
    protected fun resolveLanguage(): String? {
        var languageCode = LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocaleId())
        // Ukrainian falls back to Russian
        if (languageCode == "uk") languageCode = "ru"
        val supportedLocales = supportedLocales
        if (supportedLocales != null) {
            val locales = supportedLocales.split(",".toRegex()).toTypedArray()
            var language: String? = if (ArrayUtils.contains(locales, languageCode)) languageCode else null
            if (language == null && ArrayUtils.contains(locales, "en")) {
                language = "en"
            }
            return language
        }

        return null
    }
}

/**
 * The panel's [RewardedUnlockPanel.enabled] switch under the name the ad popups use.
 */
var RewardedUnlockPanel.isEnabled: Boolean
    get() = enabled
    set(value) {
        enabled = value
    }

/**
 * Sets [RewardedUnlockPanel.purchaseLabel], the buy button's text (the trial guide's name for it).
 */
fun RewardedUnlockPanel.setPurchaseLabel(label: String) {
    purchaseLabel = label
}
