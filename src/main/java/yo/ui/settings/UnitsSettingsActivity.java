/*
 * Settings activity for units: its createFragment builds a fragment with the units style
 * identifier, and that fragment gets its screen view model from a ViewModelProvider scoped to
 * itself.
 */
package yo.ui.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import yo.mp.ui.settings.SettingsScreen;
import yo.mp.ui.settings.UnitsSettingsScreen;

public final class UnitsSettingsActivity extends ToolbarSettingsActivity {

    public static final class UnitsSettingsFragment extends SettingsPreferenceFragment {
        public UnitsSettingsFragment() {
            super(SettingsStyleIds.unitsStyle);
        }

        @Override
        public SettingsScreen createViewModel() {
            // Because the provider is scoped to this fragment, repeated calls for the same
            // fragment owner return the same UnitsSettingsScreen instance instead of creating a
            // new one.
            return (SettingsScreen) new ViewModelProvider(this).get(UnitsSettingsScreen.class);
        }
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        // savedInstanceState is not used, and each call builds a new fragment.
        return new UnitsSettingsFragment();
    }
}
