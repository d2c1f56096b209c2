/*
 * Top-level units step. Row id 1 shows the current system's description and opens
 * UnitSystemFragment. One row per AspectLabels.ASPECT_IDS entry follows, showing that aspect's
 * current value and opening UnitOptionFragment for it. Those sub-steps change the current system
 * in their own onStop, so onStart re-reads every description when this step becomes visible again.
 * onStop saves the custom system and invalidates the model options. Both onStart and onStop skip
 * this work while isSettingsEnabled is false.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.core.CoreConfig;
import rs.core.android.AndroidAssertKt;
import rs.core.locale.LocalizedStrings;
import rs.core.unit.AspectLabels;
import rs.core.unit.UnitLabels;
import rs.core.unit.UnitSystem;
import rs.core.unit.UnitSystems;

import yo.app.R;
import yo.lib.mp.model.YoModel;

@SuppressLint("NewApi")
public class UnitsFragment extends SettingsGuidedStepFragment {
    /**
     * ASPECT_IDS[i] gets row id LEVEL_IDS[i], which is i + 2, since id 1 is the system row.
     * ASPECT_IDS may therefore have at most six entries, and the ids in the click switch must name
     * the aspects in the same order.
     */
    private static final int[] LEVEL_IDS = new int[]{2, 3, 4, 5, 6, 7};
    /**
     * Kept so onStart can update the system row's description without searching the action list.
     */
    private GuidedAction systemAction;
    private boolean changed = false;

    private String getSystemName() {
        return UnitSystems.getUnitsDescription();
    }

    private void openUnitOption(String aspect) {
        CoreConfig config = CoreConfig.INSTANCE;
        this.changed = true;
        Bundle bundle = new Bundle();
        bundle.putString(UnitOptionFragment.ASPECT_KEY, aspect);
        UnitOptionFragment fragment = new UnitOptionFragment();
        fragment.setArguments(bundle);
        GuidedStepSupportFragment.add(this.getParentFragmentManager(), fragment);
    }

    /**
     * Runs on every onStop while settings are enabled, whether or not any sub-step changed a unit.
     */
    private void resetCustomUnits() {
        UnitSystem unitSystem = UnitSystems.getSystemById("custom");
        unitSystem.save();
        YoModel.INSTANCE.getOptions().invalidate();
    }

    private void refreshUnitValues(UnitSystem system) {
        List actions = this.getActions();
        for (int i = 0; i < AspectLabels.ASPECT_IDS.length; i++) {
            String aspect = AspectLabels.ASPECT_IDS[i];
            // Same label rule as createActions: the pressure level shows sea or location level,
            // and every other aspect shows the name of its current unit value.
            String valueName = AndroidAssertKt.areEqual(aspect, "pressureLevel")
                ? LocalizedStrings.translate(AndroidAssertKt.areEqual(system.getLevel(), "sea") ? "Sea level" : "Location level")
                : LocalizedStrings.translate(UnitLabels.getValueName(system.getValue(aspect)));
            // the first action is the unit system row
            ((GuidedAction)actions.get(1 + i)).setDescription(valueName);
        }
    }

    public List getActions() {
        return super.getActions();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int)action.getId();
        switch (id) {
            case 1:
                UnitSystemFragment systemFragment = new UnitSystemFragment();
                GuidedStepSupportFragment.add(this.getParentFragmentManager(), systemFragment);
                break;
            case 2:
                this.openUnitOption("temperature");
                break;
            case 3:
                this.openUnitOption("wind_speed");
                break;
            case 4:
                this.openUnitOption("pressure");
                break;
            case 5:
                this.openUnitOption("pressureLevel");
                break;
            case 6:
                this.openUnitOption("distance");
                break;
            case 7:
                this.openUnitOption("rain_rate");
                break;
        }
        // The base handling runs for every id, after any sub-step has been added.
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With settings disabled the descriptions keep the values set in createActions.
        if (!this.isSettingsEnabled()) {
            return;
        }
        String systemName = this.getSystemName();
        this.systemAction.setDescription(systemName);
        UnitSystem system = UnitSystems.getCurrentSystem();
        this.refreshUnitValues(system);
    }

    @Override
    public void onStop() {
        if (!this.isSettingsEnabled()) {
            super.onStop();
            return;
        }
        this.resetCustomUnits();
        super.onStop();
    }

    @Override
    public void createActions(List actions, Bundle bundle) {
        String s = "Unit system:";
        s = LocalizedStrings.translate(s);
        // Same colon trimming as UnitSystemFragment: "Unit system:" becomes "Unit system"; the
        // trimmed label is translated once more when the row is built.
        int i = s.lastIndexOf(":");
        if (i != -1) {
            s = s.substring(0, i);
        }
        String systemLabel = s;
        String systemName = this.getSystemName();
        GuidedAction action = new GuidedAction.Builder(this.getActivity())
                .id(1)
                .title(LocalizedStrings.translate(systemLabel))
                .description(systemName)
                .build();
        this.systemAction = action;
        actions.add(action);
        UnitSystem system = UnitSystems.getCurrentSystem();
        for (int i2 = 0; i2 < AspectLabels.ASPECT_IDS.length; i2++) {
            // Example: the third aspect (i2 = 2) gets row id 4, which the click switch opens as
            // "pressure".
            int levelId = LEVEL_IDS[i2];
            String aspectTitle = AspectLabels.ASPECT_NAMES[i2];
            String aspect = AspectLabels.ASPECT_IDS[i2];
            String valueName = AndroidAssertKt.areEqual(aspect, "pressureLevel")
                ? LocalizedStrings.translate(AndroidAssertKt.areEqual(system.getLevel(), "sea") ? "Sea level" : "Location level")
                : LocalizedStrings.translate(UnitLabels.getValueName(system.getValue(aspect)));
            GuidedAction levelAction = new GuidedAction.Builder(this.getActivity())
                    .id(levelId)
                    .title(LocalizedStrings.translate(aspectTitle))
                    .description(valueName)
                    .build();
            actions.add(levelAction);
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = "Units";
        title = LocalizedStrings.translate(title);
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
