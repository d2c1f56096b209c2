/*
 * Shows eleven volume choices, 0% to 100% in steps of 10%, as a single check set in a leanback
 * guided step. A click turns the row id into a volume fraction and stores it in SoundOptions
 * before the base click handling runs.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.core.locale.LocalizedStrings;

import yo.app.R;
import yo.lib.mp.model.options.SoundOptions;

@SuppressLint("NewApi")
public class SoundSettingsFragment extends SettingsGuidedStepFragment {

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // action ids 0..10 map to volume 0.0..1.0
        int index = (int) action.getId();
        float f = (float) index;
        // Dividing the float rather than the int keeps the fraction: id 7 gives 0.7, where integer
        // division would give 0.
        f /= 10;
        SoundOptions.INSTANCE.setVolume(f);
        super.onGuidedActionClicked(action);
    }

    @Override
    public void createActions(List actions, Bundle savedInstanceState) {
        // Scaled to percent so it compares directly with the row values: a stored 0.7 becomes 70.
        float selectedVolume = SoundOptions.INSTANCE.getVolume() * 100;
        for (int i = 0; i < 11; i++) {
            float volume = 10 * i;
            String title = (int)Math.floor(volume) + "%";
            GuidedAction action = new GuidedAction.Builder()
                    .id(i)
                    .title(title)
                    .checkSetId(1)
                    .build();
            // A row is checked when its percentage lies less than 10 points from the stored
            // volume, so a volume set by a click, a multiple of 0.1, lands on its own row.
            if (Math.abs(selectedVolume - volume) < 10) {
                action.setChecked(true);
            }

            actions.add(action);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = LocalizedStrings.translate("Sound");
        String description = null;
        String breadcrumb = null;
        return new GuidanceStylist.Guidance(title, description, breadcrumb,
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
    }

    @Override
    public boolean usesDefaultBackground() {
        return false;
    }

}
