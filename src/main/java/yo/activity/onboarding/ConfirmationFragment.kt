/*
 * Onboarding screen asking whether the IP-detected location is the user's location. It takes the
 * onboarding controller from the hosting MainActivity and shows the formatted name of the
 * controller's ipLocation. Yes is forwarded to onConfirmationOk and No to onConfirmationNo.
 */
package yo.activity.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import rs.core.locale.LocalizedStrings
import yo.activity.MainActivity
import yo.app.R
import yo.core.location.GeoIds
import yo.core.location.LocationInfos
import yo.ui.YoFragment

class ConfirmationFragment : YoFragment() {

    init {
        logTag = "ConfirmationFragment"
    }

    private fun onConfirmClicked(controller: LocationOnboardingController, view: View) {
        controller.onConfirmationOk()
    }

    private fun onDenyClicked(controller: LocationOnboardingController, view: View) {
        controller.onConfirmationNo()
    }

    /**
     * Requires the activity to be a MainActivity with a non-null onboardingFlow whose ipLocation
     * is already set; otherwise view creation throws.
     */
    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.ip_location_confirmation_fragment, container,
            false)
        val activity = this.activity as MainActivity?
        val controller = activity!!.onboardingFlow
        if (controller == null) error("Required value was null.")

        val button = view.findViewById<Button>(R.id.right_button)
        // Only the Yes button is marked activated, which sets it apart from No.
        button.isActivated = true
        button.text = LocalizedStrings.translate("Yes")
        button.setOnClickListener { v -> onConfirmClicked(controller, v) }
        val denyButton = view.findViewById<Button>(R.id.left_button)
        denyButton.text = LocalizedStrings.translate("No")
        denyButton.setOnClickListener { v -> onDenyClicked(controller, v) }
        val locationTextView = view.findViewById<TextView>(R.id.top_text)
        val location = controller.ipLocation?: throw NullPointerException("ipLocationInfo is null")
        // The location id is normalized before lookup, so the displayed name comes from the info
        // for the normalized id.
        val displayName = LocationInfos.get(GeoIds.normalize(location.id))
        locationTextView.text = displayName.getFormattedName()
        view.findViewById<TextView>(R.id.bottom_text).text = LocalizedStrings.translate("Is this your location?")
        return view
    }

    override fun canKeepFragment(): Boolean = false
}
