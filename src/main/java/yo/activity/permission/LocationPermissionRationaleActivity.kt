/*
 * Shows an explanation screen for a permission group whose name arrives in the launching intent.
 * onCreateContent inflates the layout, installs a toolbar whose navigation button goes back, reads
 * the group name and passes it to showPermissionRationale. That method has text only for the
 * location group; any other group gets null text, so both text views are hidden.
 */
package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import rs.core.locale.LocalizedStrings
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.IconIds
import yo.ui.YoActivity

class LocationPermissionRationaleActivity : YoActivity(YoModel.buildAsyncAccess()) {
    private val primaryTextView: TextView
        get() = findViewById(R.id.text1)

    private val secondaryTextView: TextView
        get() = findViewById(R.id.text2)

    private fun showPermissionRationale(permission: String) {
        val primaryText: String?
        val secondaryText: String?

        when (permission) {
            Manifest.permission_group.LOCATION -> {
                primaryText = LocalizedStrings.translate("Get accurate weather forecast right for your location.")
                secondaryText = LocalizedStrings.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
            }
            else -> {
                primaryText = null
                secondaryText = null
            }
        }

        primaryTextView.text = primaryText
        secondaryTextView.text = secondaryText
        // A view is hidden when its text is null or empty, so an unrecognised group leaves only
        // the toolbar showing.
        primaryTextView.setVisibleOrGone(!primaryText.isNullOrEmpty())
        secondaryTextView.setVisibleOrGone(!secondaryText.isNullOrEmpty())
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_permission_rationale_activity)
        val toolbar = findViewById<Toolbar>(IconIds.iconSlotBigX)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { handleBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = LocalizedStrings.translate("YoWindow")

        // Without the extra this returns before showPermissionRationale, so the text views keep
        // whatever the layout gives them.
        val permission = intent.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME) ?: return

        showPermissionRationale(permission)
    }
}
