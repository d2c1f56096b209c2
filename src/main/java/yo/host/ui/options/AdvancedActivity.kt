/*
 * Hosts the advanced settings screen. The activity sets a translated title and supplies a fragment
 * that inflates `advanced_settings` and gets its `AdvancedSettings` model from
 * `ViewModelProvider`. The fragment intercepts clicks on a few preference keys: two close the
 * activity with a result code, one opens a server choice dialog, and two launch
 * `BlockedCommentersActivity`, either in its default mode or in banned mode.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference

import rs.core.locale.LocalizedStrings

import yo.activity.ServerChoiceDialog
import yo.app.R
import yo.core.AppBuild
import yo.host.ui.options.comments.BlockedCommentersActivity
import yo.host.ui.options.comments.BlockedCommentersViewModel
import yo.mp.ui.settings.AdvancedSettings
import yo.mp.ui.settings.SettingsScreen
import yo.ui.settings.SettingsPreferenceFragment
import yo.ui.settings.ToolbarSettingsActivity

class AdvancedActivity : ToolbarSettingsActivity() {
    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        title = LocalizedStrings.translate("Advanced")
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return AdvancedSettingsFragment()
    }

    class AdvancedSettingsFragment: SettingsPreferenceFragment(R.xml.advanced_settings) {
        override fun createViewModel(): SettingsScreen {
            // `ViewModelProvider(this)` scopes the model to this fragment, so repeated calls
            // during the fragment's lifetime return the same instance, and it survives
            // configuration changes.
            return ViewModelProvider(this).get(AdvancedSettings::class.java) as SettingsScreen
        }

        /**
         * Keys are matched case-insensitively. Returning true marks the click as consumed; false
         * lets the base preference handling run for every other key.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            val key = preference.key
            val activity = requireActivity()
            // The result codes are handled by the activity that opened this screen
            if ("send_report".equals(key, ignoreCase = true)) {
                // The thank-you toast appears only outside debug builds, but the result code and
                // `finish` run in both.
                if (!AppBuild.isDebug()) {
                    Toast.makeText(requireActivity(), LocalizedStrings.translate("Thank you!"), Toast.LENGTH_SHORT).show()
                }
                // The result is set before `finish()` so it is delivered to the caller.
                activity.setResult(5)
                activity.finish()
                return true
            }
            if ("root_domain".equals(key, ignoreCase = true)) {
                ServerChoiceDialog.show3(requireContext())
                return true
            }
            if ("advertising".equals(key, ignoreCase = true)) {
                activity.setResult(8)
                activity.finish()
                return true
            }
            if ("blocked_accounts".equals(key, ignoreCase = true)) {
                val intent = Intent(requireActivity(), BlockedCommentersActivity::class.java)
                startActivity(intent)
                return true
            }
            if ("banned_accounts".equals(key, ignoreCase = true)) {
                val intent = Intent(requireActivity(), BlockedCommentersActivity::class.java)
                // Without this extra the activity opens in its default mode, the same as for
                // `blocked_accounts`.
                intent.putExtra(BlockedCommentersViewModel.Companion.MODE_KEY, BlockedCommentersViewModel.Companion.BANNED_MODE)
                startActivity(intent)
                return true
            }
            return false
        }
    }
}
