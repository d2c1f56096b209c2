package yo.lib.mp.model.options

import rs.core.time.TimeUtil
import yo.lib.mp.model.YoModel

/**
 * When the app last showed its interstitial (psi) and offered the unlimited purchase with it, as
 * timestamps in the settings.
 */
object AdsSettings {
    fun timestampPsiBuyUnlimited() {
        YoModel.settings.putString("psiBuyUnlimitedTimestamp", TimeUtil.formatTimestamp(TimeUtil.now()))
    }

    val psiBuyUnlimitedTimestamp: Long
        get() = TimeUtil.parseTimestamp(YoModel.settings.getString("psiBuyUnlimitedTimestamp", null))

    fun timestampPsiDisplay() {
        YoModel.settings.putString("psiDisplayTimestamp", TimeUtil.formatTimestamp(TimeUtil.now()))
    }

    val psiDisplayTimestamp: Long
        get() = TimeUtil.parseTimestamp(YoModel.settings.getString("psiDisplayTimestamp", null))
}
