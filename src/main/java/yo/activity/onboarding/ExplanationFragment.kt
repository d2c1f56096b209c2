/*
 * Onboarding screen that explains location access before the permission request. Its Next button
 * calls the controller's onExplanationNext, which asks for permission. A background-location note
 * appears only below Android 11 and gains an ads sentence for free licenses. The image is hidden
 * in landscape in release builds, and this is rechecked on each configuration change.
 */
package yo.activity.onboarding

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.ui.YoFragment

class ExplanationFragment : YoFragment() {

    init {
        logTag = "ExplanationFragment"
    }

    private fun onNextClicked(controller: LocationOnboardingController, view: View) {
        controller.onExplanationNext()
    }

    /**
     * The image shows in portrait, and in every orientation outside release mode. It is gone only
     * in a release build in landscape.
     */
    private fun updateImageVisibility(view: View) {
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        view.findViewById<ImageView>(R.id.image).visibility = if (portrait || !DeviceInfo.isReleaseMode) View.VISIBLE else View.GONE
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.location_permission_explanation_fragment, container,
            false)
        val button = view.findViewById<Button>(R.id.button)
        button.text = LocalizedStrings.translate("Next")
        // A null activity or a null onboardingFlow throws, and an activity that is not a
        // MainActivity fails the cast.
        val activity = this.activity as MainActivity?
        val controller = activity!!.onboardingFlow
        if (controller == null) error("Required value was null.")

        button.setOnClickListener { v -> onNextClicked(controller, v) }
        val t = LocalizedStrings.translate("Allow YoWindow to access your location")
        val topTextView = view.findViewById<TextView>(R.id.top_text)
        topTextView.text = t
        view.findViewById<TextView>(R.id.bottom_text).text = LocalizedStrings.translate("Get accurate weather forecast right for your location.")
        val background = view.findViewById<TextView>(R.id.background_info)
        // Build.VERSION_CODES.R is Android 11; the background note is shown only on earlier
        // versions.
        val hasBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        background.setVisibility(if (hasBackground) View.VISIBLE else View.GONE)
        var s = LocalizedStrings.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        if (YoModel.licenseManager.isFree) s = s + " " + LocalizedStrings.translate("This data is also used to support ads.")
        background.text = s
        updateImageVisibility(view)
        return view
    }

    /**
     * requireView throws if the configuration changes before the content view exists.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val view = requireView()
        updateImageVisibility(view)
    }

    override fun canKeepFragment(): Boolean = false
}
