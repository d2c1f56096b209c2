/*
 * Promo panel for a Sber build, with fixed Russian text and a locale image base built from
 * AppBuild.serverHost. The remote config key sber_publish_url drives both the button label and the
 * primary action. Dismissing a ready panel marks "sberPublish" seen and logs it.
 */
package yo.lib.mp.guide

import rs.core.locale.localize
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import yo.core.AppBuild
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

class SberPublishGuide(host: GuideController): ActionGuide(host) {
    init {
        promoPanel.buttonText = "Сбер версия"
        promoPanel.message = "Качайте YoWindow для Сбер Бокс и Сбер Портал! Бесплатно и без рекламы."
        promoPanel.buttonLabel = "OK"
        promoPanel.featureId = "sber_gradient"
        promoPanel.setLocaleInfo("https://" + AppBuild.serverHost + "/img/forever/sber_publish", "ru")
        promoPanel.buttonLabel = (if (getPublishUrl() != null) "Open" else "OK").localize()
    }

    /**
     * Does nothing when the remote config has no URL.
     */
    override fun onPrimaryAction() {
        getPublishUrl()?.let { DeviceInfo.openUrl(it) }
    }

    override fun onSecondaryAction() {
        if (!active) return
        finish()
    }

    override fun onDismissAction() {
        if (!promoPanel.ready) return
        GeneralOptions.markFeatureSeen("sberPublish")
        Analytics.logEvent("sber_publish_seen", null)
    }

    /**
     * Read from remote config on every call, so the label and the action can see different values
     * if the config changes in between.
     */
    fun getPublishUrl(): String? {
        return YoModel.remoteConfig.getString("sber_publish_url")
    }
}
