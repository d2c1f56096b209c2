/*
 * Routes users to either the in-app full-version offer or a store page, depending on whether the
 * license manager reports subscription support. getSubscriptionIntent makes that choice for the
 * result-based launchers openSubscription and openSubscriptionFromFragment, which record an
 * ActivityNotFoundException and retry with a fixed store-page URL. startSubscriptionOrStore makes
 * the same choice for plain launches. The URL openers share openUrl, which falls back to the same
 * fixed page, then to a toast, and logs an analytics event.
 */
package yo.ui.subscription

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import androidx.fragment.app.Fragment
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import yo.lib.LandscapeIntents
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object SubscriptionNavigator {

    /**
     * Without subscription support this is a view intent for StoreUtil's product page; with it,
     * the offer intent from createSubscriptionIntent for the given source.
     */
    @JvmStatic
    fun getSubscriptionIntent(context: Context, subscriptionSource: Int): Intent {
        if (!YoModel.licenseManager.isSubscriptionPowered() ) {
            return createUnlimitedStoreIntent()
        }else {
            return createSubscriptionIntent(context, subscriptionSource)
        }
    }

    /**
     * Same shape as createViewIntent, but the URL is read from StoreUtil on each call.
     */
    private fun createUnlimitedStoreIntent ():Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(StoreUtil.getProductPageUrl())
        return intent

    }

    private fun createViewIntent(url: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, as openUrl accepts, start the
        // viewer; Android rejects such a start without it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(url)
        return intent
    }

    fun createSubscriptionIntent(context: Context, subscriptionSource: Int): Intent {
        return LandscapeIntents.createFullVersionOfferIntent(context, subscriptionSource, false, false)
    }

    /**
     * Returns right after a successful launch; only an ActivityNotFoundException leads to the
     * recorded error and the retry on the fixed store page, which reuses requestCode.
     */
    @JvmStatic
    fun openSubscription(activity: Activity, subscriptionSource: Int, requestCode: Int) {
        val intent = getSubscriptionIntent(activity, subscriptionSource)
        try {
            activity.startActivityForResult(intent, requestCode)
            return
        } catch (activityNotFoundException: ActivityNotFoundException) {
            CrashReporter.recordException(activityNotFoundException)
        }

        val intent2 = Intent(Intent.ACTION_VIEW)
        intent2.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent2.data = Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
        activity.startActivityForResult(intent2, requestCode)
    }

    /**
     * Same flow as openSubscription, but results go to the fragment; requireContext throws if the
     * fragment is not attached.
     */
    @JvmStatic
    fun openSubscriptionFromFragment(fragment: Fragment, subscriptionSource: Int, requestCode: Int) {
        val context = fragment.requireContext()
        val intent = getSubscriptionIntent(context, subscriptionSource)
        try {
            fragment.startActivityForResult(intent, requestCode)
            return
        } catch (activityNotFoundException: ActivityNotFoundException) {
            CrashReporter.recordException(activityNotFoundException)
        }
        val intent2 = Intent(Intent.ACTION_VIEW)
        intent2.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent2.data = Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
        fragment.startActivityForResult(intent2, requestCode)
    }

    /**
     * Either opens subscription offer page if feature is activated or opens store.
     */
    @JvmStatic
    fun startSubscriptionOrStore(context: Context, showVideo: Boolean) {
        // Unlike openSubscription, this launches with no request code, so no result comes back,
        // and an AndroidRuntimeException is recorded and swallowed.
        if (YoModel.licenseManager.isSubscriptionPowered()) {
            val intent = LandscapeIntents.createFullVersionOfferIntent(context, 0, true, showVideo)
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                CrashReporter.recordException(e)
            }
        } else {
            openUnlimitedStore(context)
        }
    }

    /**
     * Goes through openUrl, so it is also logged as click_open_unlimited_in_store.
     */
    @JvmStatic
    fun openPlayStore(context: Context) {
        val url = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
        openUrl(context, url)
    }

    @JvmStatic
    fun openUnlimitedStore(context: Context) {
        val url = StoreUtil.getProductPageUrl()
        openUrl(context, url)
    }

    private fun openUrl(context: Context, url: String) {
        val intent = createViewIntent(url)
        try {
            context.startActivity(intent)
        } catch (ok: ActivityNotFoundException) {
            // The url could not be opened,
                    // fall back to the default Google Play page.
                    val defaultIntent = Intent(Intent.ACTION_VIEW)
                    defaultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    defaultIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
            try {
                        context.startActivity(defaultIntent)
                    } catch (ok: ActivityNotFoundException) {
                        // No activity can open the store
                        Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
                    }
        }

        // Runs on every path, including when both launches failed and only the toast appeared.
        Analytics.sendEvent("click_open_unlimited_in_store", null)
    }
}
