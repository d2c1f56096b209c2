/*
 * Offers the five preset unit systems in UNIT_SYSTEMS as one check set; each row id is an index
 * into that array. A click only records the chosen id. onStop passes selectedSystem to
 * UnitSystems.setCurrentSystem, so the choice takes effect when the step is left, and leaving
 * without a click sets the current system again.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;

import rs.core.android.AndroidAssertKt;
import rs.core.locale.LocalizedStrings;
import rs.core.unit.UnitSystem;
import rs.core.unit.UnitSystems;

import yo.app.R;

@SuppressLint("NewApi")
public class UnitSystemFragment extends SettingsGuidedStepFragment {
    private static final String[] UNIT_SYSTEMS = new String[]{"us", "metric", "uk", "finland", "russia"};
    /**
     * Id that onStop makes current. It starts as the current system's id, so leaving without a
     * click keeps that system.
     */
    private String selectedSystem;

    private void releaseSystem() {
        UnitSystems.setCurrentSystem(this.selectedSystem);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int i = (int)action.getId();
        this.selectedSystem = UNIT_SYSTEMS[i];
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        String current = UnitSystems.getCurrentSystem().getId();
        int i = Arrays.asList(UNIT_SYSTEMS).indexOf(current);
        // A current system outside the presets, such as "custom", gives -1, and the first row is
        // checked instead. selectedSystem still keeps the real id, so "custom" stays current
        // unless a row is clicked.
        if (i == -1) {
            i = 0;
        }
        GuidedAction action = this.getActions().get(i);
        action.setChecked(true);
        this.selectedSystem = current;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.releaseSystem();
    }

    @Override
    public void createActions(List actions, Bundle bundle) {
        this.selectedSystem = UnitSystems.getCurrentSystem().getId();
        for (int i = 0, n = UNIT_SYSTEMS.length; i < n; i++) {
            String system = UNIT_SYSTEMS[i];
            UnitSystem unitSystem = UnitSystems.getSystemById(system);
            String title = LocalizedStrings.translate(unitSystem.getName());
            GuidedAction action = new GuidedAction.Builder(this.getActivity())
                    .id(i)
                    .title(title)
                    .checkSetId(1)
                    .build();
            if (AndroidAssertKt.areEqual(system, this.selectedSystem)) {
                action.setChecked(true);
            }
            actions.add(action);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String s = "Unit system:";
        s = LocalizedStrings.translate(s);
        // The translated text may end in a colon; everything after the last colon is cut off, so
        // "Unit system:" becomes "Unit system". A text with no colon is kept whole.
        int i = s.lastIndexOf(":");
        if (i != -1) {
            s = s.substring(0, i);
        }
        String title = s;
        String description = null;
        String breadcrumb = null;
        return new GuidanceStylist.Guidance(LocalizedStrings.translate(title), description, breadcrumb,
                ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean usesDefaultBackground() {
        return false;
    }
}
