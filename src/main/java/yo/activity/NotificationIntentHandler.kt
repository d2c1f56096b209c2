/*
 * Acts on an intent opened from a notification. It first sends an analytics event carrying the id
 * extra, then picks a single action by checking extras in a fixed order. A versionCode above the
 * installed version shows an update-required message. Otherwise a landscape extra shows an update
 * dialog. Otherwise the id starts a guide immediately or opens a URL. The guide controller is
 * taken from the fragment's window.
 */
package yo.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import rs.core.android.appVersionCode
import rs.core.android.isEqual
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.lib.AppLog
import yo.activity.guide.AndroidGuideController
import yo.lib.mp.guide.EggHuntGuide
import yo.lib.mp.guide.ForecastGuide
import yo.lib.mp.guide.PhotoLandscapeGuide
import yo.lib.mp.model.YoModel

class NotificationIntentHandler(private val mobileFragment: MainFragment) {
    fun handleIntent(intent: Intent) {
        val title: String? = intent.getStringExtra(IntentExtras.TITLE_EXTRA)
        val message: String? = intent.getStringExtra(IntentExtras.MESSAGE_EXTRA)
        val id: String? = intent.getStringExtra(IntentExtras.ID_EXTRA)
        val parameters = HashMap<String, String>()
        id?.let { parameters["id"] = it }
        Analytics.sendEvent("notifications", parameters)
        // The value -1 stands for "no version given", and getIntExtra returns it when the extra is
        // absent. For example, with version 100 installed, an extra of 101 requires an update,
        // while 100 does not.
        var versionCode = -1
        var isUpdateRequired = false
        try {
            versionCode = intent.getIntExtra("versionCode", -1)
        } catch (e: NumberFormatException) {
            AppLog.logSevereThrowable(e)
        }
        if (versionCode != -1) {
            val activity = mobileFragment.requireActivity()
            isUpdateRequired = appVersionCode(activity) < versionCode
        }
        val controller = mobileFragment.win.guide as AndroidGuideController
        if (isUpdateRequired) {
            controller.showUpdateRequired(title)
            return
        }
        val landscapeId = intent.getStringExtra("landscape")
        if (landscapeId != null) {
            controller.showUpdateDialog(title, message, landscapeId)
            return
        }
        // Without an id there is nothing left to dispatch. Ids that match none of the branches
        // below also do nothing.
        if (id == null) {
            return
        }
        if (isEqual(id, "photoLandscape")) {
            val photoGuide = PhotoLandscapeGuide(controller)
            photoGuide.immediate = true
            photoGuide.start2()
            return
        }
        var licenseManager = YoModel.licenseManager
        if (isEqual(id, "sale")) {
            // The sale guide is shown only to free users who have not tried the introductory
            // subscription and are not in the isTemporaryUnlimitedUnableToPayRu state.
            if (!licenseManager.isFree || YoModel.billingModel.hasUserTriedIntroductorySubscription || licenseManager.isTemporaryUnlimitedUnableToPayRu) return
            val forecastGuide = ForecastGuide(controller)
            forecastGuide.immediate = true
            forecastGuide.start2()
        }
        else if (isEqual(id, "easterEggHunt")) {
            val guide = EggHuntGuide(controller)
            guide.immediate = true
            guide.start2()
            return
        }
        else if (isEqual(id, "url")) {
            var url = intent.getStringExtra("url")
            if (url != null) {
                var context: Context = mobileFragment.requireActivity()
                var i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // If no activity handles the URL, a localized error toast is shown. Any other
                // failure is logged instead of being thrown.
                try {
                    context.startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show()
                } catch (exception: Exception) {
                    AppLog.logSevereThrowable(exception)
                }
            }
        }
    }
}
