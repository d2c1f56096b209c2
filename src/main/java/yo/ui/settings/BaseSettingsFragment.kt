/*
 * Base preference screen that builds its settings only when the host activity is ready. onCreate
 * samples readiness once: a host that is not a YoActivity counts as ready, and a YoActivity counts
 * as ready when isAsyncReady returns true. Only then does it call the subclass's onCreateSettings.
 * It also removes list dividers, adds the immersive flag in immersive builds, and supplies
 * listeners that return false.
 */
package yo.ui.settings

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import yo.core.AppBuild
import yo.ui.YoActivity

abstract class BaseSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    private var hostReady = false
    private val isHostActivityReady: Boolean
        get() =if(activity is YoActivity) (activity as YoActivity?)?.isAsyncReady() ?: false else true

    init {
        retainInstance = false

    }

    /**
     * This is left empty because subclasses build their content in onCreateSettings instead.
     */
    override fun onCreatePreferences(bundle: Bundle?, s: String?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hostReady = isHostActivityReady
        if (hostReady) {
            onCreateSettings(savedInstanceState)
        }
        if (AppBuild.isImmersive()) {
            val decor = requireActivity().window.decorView
            decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }


    protected abstract fun onCreateSettings(savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // A transparent drawable with zero height hides the dividers between preferences.
        setDivider(ColorDrawable(0))
        setDividerHeight(0)
        return view
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Returning false leaves the click to default preference handling.
        return false
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Returning false tells the preference not to store newValue, so subclasses must override
        // this to accept changes.
        return false
    }


}
