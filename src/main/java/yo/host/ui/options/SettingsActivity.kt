/*
 * Shows the main settings screen and routes what the user taps. The activity points the hardware
 * volume keys at the media stream and hosts a fragment built from R.xml.settings. Tapping a
 * preference either opens a child settings activity or finishes this screen with a result code
 * that the parent acts on. Child activities started for a result come back through
 * onActivityResult. That method turns some of their result codes into a code for the parent and
 * closes this screen. The "sound" item is bound to a SoundPreference, and the slider's final
 * position is written back into the item's integer value.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import rs.core.CoreConfig
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.mp.ui.settings.MainSettingsScreen
import yo.mp.ui.settings.SettingsScreen
import yo.ui.YoActivity
import yo.ui.settings.AboutActivity
import yo.ui.settings.SettingsPreferenceFragment
import yo.ui.settings.ToolbarSettingsActivity
import yo.ui.settings.UnitsSettingsActivity
import yo.ui.settings.WeatherSettingsActivity
import yo.ui.settings.core.IntegerItem
import yo.ui.settings.core.SelectableItem
import yo.ui.subscription.SubscriptionNavigator
import yo.wallpaper.WallpaperSettingsActivityForApp

class SettingsActivity : ToolbarSettingsActivity() {
    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        // While this screen is in front, the hardware volume keys change the media stream, not the
        // ringer.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return SettingsFragment()
    }

    companion object {
        /**
         * Read once from CoreConfig.DEBUG when the companion object is first initialised.
         */
        private val debugEnabled = CoreConfig.DEBUG
    }

    @Suppress("MemberVisibilityCanBePrivate")
    class SettingsFragment: SettingsPreferenceFragment(R.xml.settings) {

        private fun showSubscription() {
            val activity = requireActivity()
            // Runs when the view model raises a purchase request, through the callback set in
            // createViewModel.
            SubscriptionNavigator.openSubscription(activity, 0, -1)
        }

        override fun createViewModel(): SettingsScreen {
            // ViewModelProvider(this) ties the model to this fragment, so it can outlive the
            // fragment's view. Each call here assigns onPurchaseRequest again, so the callback
            // always reaches the current fragment.
            val model = ViewModelProvider(this).get(MainSettingsScreen::class.java)
            model.onPurchaseRequest = {
                showSubscription()
            }
            return model
        }

        override fun onBindPreference(pref: Preference, item: SelectableItem) {
            // Only the integer item with id "sound" gets special binding. The cast on the next
            // line expects the preference for that item to be a SoundPreference and throws
            // ClassCastException if it is not.
            if (item is IntegerItem && item.id == "sound") {
                val soundPreference = pref as SoundPreference
                // The stored value seeds the slider before the view is bound.
                soundPreference.setSavedProgress(item.value.value)
                // SoundPreference calls this listener when a drag ends, passing the slider
                // progress as an Int. Returning true accepts the new value.
                soundPreference.setOnPreferenceChangeListener { _, newValue ->
                    val intValue = newValue as Int
                    item.value.value = intValue
                    true
                }
            }
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            val activity: Activity = requireActivity()
            // The first when handles subscription and app-level keys and the second handles
            // settings pages. Any key matched by neither falls through to return false.
            when (preference.key) {
                "subscription_for_people",
                "subscription" -> {
                    val subscriptionIntent = SubscriptionNavigator.getSubscriptionIntent(activity, 0)
                    // Request code 5 is matched by the subscription branch in onActivityResult.
                    startActivityForResult(subscriptionIntent, 5)
                    return true
                }

                "subscription_settings" -> {
                    val subscriptionIntent = Intent(activity, SubscriptionSettingsActivity::class.java)
                    startActivity(subscriptionIntent)
                    return true
                }

                "get_full_version" -> {
                    // Finishing with a result hands the action to the activity that opened
                    // settings. Result 1 is used here, 9 for "download_new_version" and 10 for
                    // "rate".
                    activity.setResult(1)
                    activity.finish()
                    return true
                }

                "download_new_version" -> {
                    activity.setResult(9)
                    activity.finish()
                    return true
                }
            }

            when (preference.key) {
                "alarm_clock" -> {
                    AlarmListActivity.open(activity)
                    return true
                }

                "notification" -> {
                    val intent = Intent(activity, NotificationSettingsActivity::class.java).apply {
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the
                        // task: activities above it are cleared instead of a second copy being
                        // stacked. The other settings pages set the same flag.
                        flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                    return true
                }

                "widgets" -> {
                    val result = Intent(activity, WidgetSettingsActivity::class.java)
                    startActivity(result)
                    return true
                }

                "wallpaper" -> {
                    val intent = Intent(activity, WallpaperSettingsActivityForApp::class.java).apply {
                        putExtra("inApp", true)
                        flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    // Request code 3 is matched by the wallpaper branch in onActivityResult, and
                    // request code 4 below by the weather branch.
                    startActivityForResult(intent, 3)
                    return true
                }

                "weather" -> {
                    val intent = Intent(activity, WeatherSettingsActivity::class.java).apply {
                        flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivityForResult(intent, 4)
                    return true
                }

                "units" -> {
                    val intent = Intent(activity, UnitsSettingsActivity::class.java).apply {
                        flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                    return true
                }

                "about" -> {
                    val intent = Intent(activity, AboutActivity::class.java).apply {
                        flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                    return true
                }

                "rate" -> {
                    activity.setResult(10)
                    activity.finish()
                    return true
                }

                "advanced" -> {
                    val intent = Intent(activity, AdvancedActivity::class.java).apply {
                        flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    // Request code 1 is matched by the advanced branch in onActivityResult.
                    startActivityForResult(intent, 1)
                    return true
                }

                "debug" -> {
                    val intent = Intent(activity, DebugSettingsActivity::class.java).apply {
                        flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                    return true
                }
            }
            // Returning false leaves the click to the base class's default handling.
            return false
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val activity = requireActivity() as YoActivity
            // If isAsyncReady() is false, the result is dropped and nothing reaches the parent.
            val finishing = activity.isAsyncReady()
            if (!finishing) return
            // Result codes forwarded to the parent activity, 0 means nothing to forward
            val parentResultCode = when (requestCode) {
                // advanced settings
                1 -> {
                    // Advanced settings: results 5 and 8 pass through unchanged. Weather maps 1 to
                    // 11, wallpaper passes 7 and subscription passes 13. Any other pair gives 0;
                    // for example, request 4 with result 2 gives 0.
                    when (resultCode) {
                        5,
                        8 -> resultCode
                        else -> 0
                    }
                }

                // weather settings
                4 -> {
                    when (resultCode) {
                        1 -> 11
                        else -> 0
                    }
                }

                // wallpaper settings
                3 -> {
                    when (resultCode) {
                        7 -> resultCode
                        else -> 0
                    }
                }

                // subscription
                5 -> {
                    when (resultCode) {
                        13 -> resultCode
                        else -> 0
                    }
                }

                else -> 0
            }
            // A result of 0 leaves the settings screen open. Any other value is handed to the
            // parent and this screen closes.
            if (parentResultCode != 0) {
                activity.setResult(parentResultCode)
                activity.finish()
            }
        }
    } //SettingsFragment
}
