/*
 * Lists the choices for one unit aspect as a single check set; the aspect id comes from the
 * fragment arguments under ASPECT_KEY. The "pressureLevel" aspect has two fixed choices, sea and
 * location, read and written through getLevel/setLevel, while every other aspect takes its choices
 * from UnitAspects. createActions fills unitValues, and each row id is an index into it, so
 * clicks, onStart and applySelection all resolve through that array. A click only records the
 * choice; onStop writes it into the "custom" unit system, saves that system and makes it current,
 * but only if a row was clicked since onStart.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rs.core.android.AndroidAssertKt;
import rs.core.locale.LocalizedStrings;
import rs.core.unit.AspectLabels;
import rs.core.unit.UnitLabels;
import rs.core.unit.UnitAspects;
import rs.core.unit.UnitSystem;
import rs.core.unit.UnitSystems;

import yo.app.R;

public class UnitOptionFragment extends SettingsGuidedStepFragment {
    public static String ASPECT_KEY = "aspectId";
    private static final String[] presetUnits = new String[]{"us", "metric", "uk", "finland", "russia"};
    private String unitType;
    private String selectedValue;
    /**
     * Set by a click and cleared in onStart; if no row is clicked, applySelection returns early
     * and the current system is left as it was.
     */
    private boolean changed = false;
    /**
     * Option ids in row order; the row with id i stands for unitValues[i].
     */
    private String[] unitValues;

    private void applySelection() {
        if (!this.changed) {
            return;
        }
        // The choice always goes into the "custom" system, whatever system was current before, and
        // the next steps then make "custom" current.
        UnitSystem unitSystem = UnitSystems.getSystemById("custom");
        if (AndroidAssertKt.areEqual(this.unitType, "pressureLevel")) {
            unitSystem.setLevel(this.selectedValue);
        } else {
            unitSystem.setValue(this.unitType, this.selectedValue);
        }
        unitSystem.save();
        UnitSystems.setCurrentSystem("custom");
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int i = (int)action.getId();
        this.selectedValue = unitValues[i];
        this.changed = true;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.changed = false;
        UnitSystem unitSystem = UnitSystems.getCurrentSystem();
        if (AndroidAssertKt.areEqual(this.unitType, "pressureLevel")) {
            this.selectedValue = unitSystem.getLevel();
        } else {
            this.selectedValue = unitSystem.getValue(this.unitType);
        }
        // The row is found by value, and a value that is not among the options falls back to the
        // first row. This runs again after createActions each time the step starts.
        int i = Arrays.asList(this.unitValues).indexOf(this.selectedValue);
        if (i == -1) {
            i = 0;
        }
        this.getActions().get(i).setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.applySelection();
    }

    @Override
    public void createActions(List actions, Bundle bundle) {
        // UnitsFragment sets this argument before adding the step; createActions relies on it
        // being present.
        this.unitType = this.getArguments().getString(UnitOptionFragment.ASPECT_KEY);
        UnitSystem system = UnitSystems.getCurrentSystem();
        if (AndroidAssertKt.areEqual(this.unitType, "pressureLevel")) {
            this.selectedValue = system.getLevel();
            this.unitValues = new String[]{"sea", "location"};
        } else {
            this.selectedValue = system.getValue(this.unitType);
            Map preset = UnitAspects.getAspectOptions(this.unitType);
            this.unitValues = new String[preset.size()];
            // The keys are the option ids, so the row order follows the key order of the map that
            // getAspectOptions returns.
            preset.keySet().toArray(this.unitValues);
        }

        for (int i = 0; i < this.unitValues.length; i++) {
            String value = this.unitValues[i];
            String name;
            if (AndroidAssertKt.areEqual(this.unitType, "pressureLevel")) {
                // Any value other than "sea" is labelled as location level.
                name = "sea".equals(value) ? "Sea level" : "Location level";
                name = LocalizedStrings.translate(name);
            } else {
                name = UnitLabels.getUnitName(value);
            }

            GuidedAction action = new GuidedAction.Builder(this.getActivity())
                    .id(i)
                    .title(name)
                    .checkSetId(1)
                    .build();
            if (AndroidAssertKt.areEqual(value, this.selectedValue)) {
                action.setChecked(true);
            }
            actions.add(action);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String aspectName = AspectLabels.getAspectName(this.unitType);
        String title = LocalizedStrings.translate(aspectName);
        String description = null;
        String breadcrumb = this.getString(R.string.app_name);
        return new GuidanceStylist.Guidance(title, description, breadcrumb,
                ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean usesDefaultBackground() {
        return false;
    }
}
