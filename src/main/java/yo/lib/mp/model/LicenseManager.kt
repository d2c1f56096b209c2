/*
 * Tracks whether the app is unlimited, trial and sale state, and an estimate of whether the user
 * is in Russia or Belarus, which feeds the RuStore billing flags. start subscribes to
 * subscription, edition and location-manager changes. updateUnlimited recomputes isUnlimited from
 * the edition and billing model and fires onChange only when the value flips. updateUserOrigin
 * recomputes the Russia and Belarus estimates from the locale and home location and always fires
 * onUserOriginChange. The trial start and local discount are saved and restored through writeJson
 * and readJson. billingModel must be set before start unless the edition is UNLIMITED.
 */
package yo.lib.mp.model

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.Observable
import rs.core.event.UnitSignal
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.time.TimeUtil
import yo.core.AppBuild
import yo.core.Tier
import yo.core.StoreType
import yo.core.location.LocationInfos
import yo.core.location.LocationFilterState
import yo.lib.mp.model.billing.BillingModel
import kotlinx.serialization.json.JsonElement

class LicenseManager {
    /**
     * Written only by updateUnlimited; isFree and isNoAdsPurchased both derive from it.
     */
    var isUnlimited: Boolean = false
    var playCurrency: Observable<String?> = Observable(null)
    @JvmField
    var onChange: UnitSignal = UnitSignal()
    var onUserOriginChange: UnitSignal = UnitSignal()
    val localDiscount = LocalDiscount()
    /**
     * Trial start in TimeUtil's GMT time. discardTrial sets -1, and resetTrialStart sets the
     * current time.
     */
    var trialStartGmt: Long = 0
    var isRussiaAccountEstimation: Boolean = false
    var isBelarusAccountEstimation: Boolean = false
    var wasUserOriginDetected: Boolean = false
    @JvmField
    var billingModel: BillingModel? = null

    fun afterOptionsLoaded() {
        this.updateUserOrigin()
    }

    private fun onEditionChange(e: Tier) {
        this.updateUnlimited()
    }

    private fun onLocationManagerChange(e: DeltaEvent) {
        // The cast requires a LocationFilterState delta. Only home or all-filter changes
        // re-estimate the origin, because the estimate reads the home location.
        val delta = e.delta as LocationFilterState
        if (!delta.isHome()
            && !delta.isAll()
        ) {
            return
        }
        this.updateUserOrigin()
    }

    private val isPlayCurrencyRub: Boolean
        get() = this.playCurrency.value == PLAY_CURRENCY_RUB

    val toCheckRustorePurchasesInPlay: Boolean
        get() {
            // Outside the Play Store, this check runs only when RuStore is enabled. Any Russia or
            // Belarus signal then triggers it, but a Ukrainian locale or an unavailable RuStore
            // vetoes it. Example: Play Store, Russian locale, RuStore available gives true.
            if (AppBuild.storeType != StoreType.PLAY_STORE && !CoreConfig.rustoreEnabled) return false
            var toCheck =
                isPlayBillingBlockedEstimation() || LocalizedStrings.isRussian() || LocalizedStrings.isBelarusian() || isPlayCurrencyRub
            toCheck = toCheck && !LocalizedStrings.isUkrainian()
            toCheck = toCheck && AppBuild.isRustoreAvailable()
            return toCheck
        }

    val toOfferRustoreBillingInPlay: Boolean
        get() = AppBuild.storeType == StoreType.PLAY_STORE && toCheckRustorePurchasesInPlay

    val discountPercent: Int
        get() {
            // Reads through YoModel's license manager rather than this instance. An active local
            // discount overrides the remote config percent.
            val model = YoModel

            val localDiscount = model.licenseManager.localDiscount
            if (localDiscount.isActive) return localDiscount.valuePercent
            val config = model.remoteConfig
            var result = config.getDiscountPercent()
            return result
        }

    val isTemporaryUnlimitedRu: Boolean
        get() {
            val ru =
                isPlayBillingBlockedEstimation() && YoModel.remoteConfig.canUnlockForRu
            return ru
        }

    val isTemporaryUnlimitedUnableToPayRu: Boolean
        get() {
            return isTemporaryUnlimitedRu && !AppBuild.isRustoreAvailable()
        }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        App.threadController().assertThread()
        this.localDiscount.writeJson(map)
        // The trial start is saved as a formatted GMT string and parsed back in readJson.
        JsonUtil.putString(map, "trialStartGmt", TimeUtil.formatGmt(this.trialStartGmt))
    }

    fun readJson(json: JsonElement?) {
        this.localDiscount.readJson(json)
        this.trialStartGmt = TimeUtil.parseGmt(JsonUtil.findString(json, "trialStartGmt"))
    }


    fun getYearDiscountId(): String? {
        if (this.localDiscount.isActive) {
            return this.localDiscount.yearDiscountId
        }
        // Without an active local discount, the id comes from the "sale_year_sku" remote config
        // key.
        return YoModel.remoteConfig.getString("sale_year_sku")
    }

    fun isPlayBillingBlockedEstimation(): Boolean {
        // True on the Play Store, or with RuStore enabled, when the account is estimated as
        // Russian or Belarusian or the Play currency is RUB.
        return (AppBuild.storeType == StoreType.PLAY_STORE || CoreConfig.rustoreEnabled) && (this.isRussiaAccountEstimation || this.isBelarusAccountEstimation || this.isPlayCurrencyRub)
    }

    fun isSubscriptionPowered(): Boolean {
        // Requires the FREE edition and one of the listed stores.
        return AppBuild.edition == Tier.FREE
                && (AppBuild.storeType == StoreType.PLAY_STORE || AppBuild.storeType == StoreType.BETA || AppBuild.storeType == StoreType.FIREBASE || AppBuild.storeType == StoreType.HUAWEI || AppBuild.isSubscriptionStore() || AppBuild.storeType == StoreType.APPBAZAR)
    }

    fun isSaleMode(): Boolean {
        // A sale needs a positive discount and four more conditions: the discount is still
        // granted, no introductory subscription was tried, the temporary Russian unlock is off,
        // and the build allows sales.
        var discountPercent = this.discountPercent
        var saleMode = discountPercent > 0
        saleMode = saleMode && YoModel.billingController.isDiscountStillGranted
        saleMode = saleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription
        saleMode = saleMode && !this.isTemporaryUnlimitedRu
        saleMode = saleMode && AppBuild.isSaleAllowed()
        return saleMode
    }

    val discountSaleFeatureId: String?
        get() {
            // The id includes the current local year and month, so each month's sale is a separate
            // feature id.
            if (!this.isSaleMode()) return null
            val date = TimeUtil.localNow()
            return "discountSale_" + TimeUtil.getYear(date) + "/" + TimeUtil.getMonth(
                date
            )
        }

    private fun findTrialAgeDays(): Long {
        // An undefined start returns -1, which isTrial treats as no trial.
        if (TimeUtil.isUndefined(this.trialStartGmt)) return -1
        return TimeUtil.daysBetween(TimeUtil.gmtNow(), this.trialStartGmt)
    }

    fun change() {
        this.onChange.fire()
    }

    val isTrial: Boolean
        get() {
            val localTimeFromGmt = this.findTrialAgeDays()
            if (localTimeFromGmt < 0) return false
            // Age 0 through TRIAL_DAYS counts as trial. Example: age 7 gives 7 - 7 = 0, so true;
            // age 8 gives false.
            return if (TRIAL_DAYS - localTimeFromGmt >= 0) true else false
        }

    fun discardTrial() {
        // Unlike resetTrialStart, this fires no onChange.
        this.trialStartGmt = -1
    }

    fun resetTrialStart() {
        this.trialStartGmt = TimeUtil.gmtNow()
        this.onChange.fire()
    }

    val isFree: Boolean
        get() {
            return !this.isUnlimited
        }

    val isNoAdsPurchased: Boolean
        get() {
            return this.isUnlimited
        }

    fun start() {
        var billingModel = this.billingModel
        // onSubscriptionChange is subscribed only if billingModel is already set. The
        // updateUnlimited call that follows needs it to be non-null unless the edition is
        // UNLIMITED.
        billingModel?.onSubscriptionChange?.subscribe { this.updateUnlimited() }
        this.updateUnlimited()
        AppBuild.onEditionChange.subscribe(::onEditionChange)
        AppBuild.locationManager.onChange.subscribe(::onLocationManagerChange)

    }

    fun allNativeLandscapesAllowed(): Boolean {
        val info = LocationInfos.get(YoModel.locationManager.homeId)
        // Checks the home location at its own local time.
        return info.isAllowedAt(TimeUtil.getLocalTime(info.timeZone), 4)
    }

    fun updateUnlimited() {
        val old = this.isUnlimited
        var unlimited = AppBuild.edition == Tier.UNLIMITED
        if (!unlimited) {
            // Throws IllegalStateException when no billing model is set and the edition is not
            // UNLIMITED.
            var billingModel = checkNotNull(this.billingModel)
            unlimited =
                billingModel.isUnlimitedSubscribed || billingModel.isTemporaryUnlocked || billingModel.licenseKeyCoupon != null
        }
        // Listeners hear only actual flips.
        if (old == unlimited) return
        this.isUnlimited = unlimited
        this.onChange.fire()
    }

    fun updateUserOrigin() {
        // The first estimate uses only the locale, "ru" or "be". Without geolocation or a fixed
        // home, that estimate stands. Otherwise the home decides: a Russian or Belarusian home
        // counts, and so does a matching locale with a home that is not foreign. Example: locale
        // "ru" with a foreign, non-Russian home gives false.
        val localeValue = LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocaleValue())
        this.isRussiaAccountEstimation = localeValue == "ru"
        this.isBelarusAccountEstimation = localeValue == "be"
        this.wasUserOriginDetected = true
        if (!YoModel.locationManager.isGeoLocationEnabled && !YoModel.locationManager.isFixedHome) {
            this.onUserOriginChange.fire()
            return
        }
        val info = LocationInfos.get(YoModel.locationManager.homeId)
        this.isRussiaAccountEstimation = info.isRussia() || (localeValue == "ru" && !info.isForeignCountry())
        this.isBelarusAccountEstimation = info.isBelarus() || (localeValue == "be" && !info.isForeignCountry())
        this.onUserOriginChange.fire()
    }

    fun getLimitedDaysCount(): Int {
        // Always returns -1.
        return -1
    }

    companion object {
        const val TRIAL_DAYS: Int = 7
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms, which is twelve hours.
         */
        const val ACTION_BUTTON_UNLOCK_TIMEOUT_MS: Long = 12L * 60 * 60 * 1000
        const val REWARDED_VIDEO_ACTION_BUTTON_TRIAL_HOUR_COUNT = 12
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
        private const val PLAY_CURRENCY_RUB: String = "RUB"
    }
}
