/*
 * A TV guided-step screen with an On/Off choice for showing water in photo landscapes.
 * createActions preselects the action from GeneralOptions.isShowWaterInPhotoLandscapes. A click
 * stores the choice through setShowWaterInPhotoLandscapes before the base class handles the
 * action, so the setting is already changed when that handling runs.
 */
package yo.tv.settings

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import rs.core.locale.LocalizedStrings
import yo.core.options.GeneralOptions

@SuppressLint("NewApi") class WaterSettingsFragment : SettingsGuidedStepFragment() {

    override fun onGuidedActionClicked(action: GuidedAction) {
        // Action id 0 is On; any other id, here 1 for Off, stores false.
        val on = action.id.toInt() == 0
        GeneralOptions.setShowWaterInPhotoLandscapes(on)
        super.onGuidedActionClicked(action)
    }

    override fun createActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val on = GeneralOptions.isShowWaterInPhotoLandscapes()
        // both actions share check set 1, so they behave as radio buttons
        val onAction = GuidedAction.Builder(requireContext())
            .id(0)
            .title(LocalizedStrings.translate("On"))
            .checkSetId(1)
            .checked(on)
            .build()
        actions.add(onAction)
        val offAction = GuidedAction.Builder(requireContext())
            .id(1)
            .title(LocalizedStrings.translate("Off"))
            .checkSetId(1)
            .checked(!on)
            .build()
        actions.add(offAction)
    }

    override fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // Only the title is set; description, breadcrumb and icon are left empty.
        return GuidanceStylist.Guidance(LocalizedStrings.translate("Water"), null, null, null)
    }

    override fun usesDefaultBackground() = false
}
