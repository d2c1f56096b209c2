/*
 * Shows a read-only About page in the TV settings flow. It adds no actions, and its guidance pane
 * shows the translated title, a "Version:" line built from the device's version name, and the
 * about icon.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.core.locale.LocalizedStrings;
import rs.core.system.DeviceInfo;

import yo.os.resources.DrawableIds;

@SuppressLint("NewApi")
public class AboutFragment extends SettingsGuidedStepFragment {

    @Override
    public void createActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // No actions to add
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        // The Guidance arguments are title, description, breadcrumb and icon, so the version text
        // is the description and no breadcrumb is shown.
        return new GuidanceStylist.Guidance(LocalizedStrings.translate("About"), "Version: " + DeviceInfo.INSTANCE.getVersionName(), null, ContextCompat.getDrawable(getActivity(), DrawableIds.aboutIcon));
    }

    @Override
    public boolean usesDefaultBackground() {
        return false;
    }
}
