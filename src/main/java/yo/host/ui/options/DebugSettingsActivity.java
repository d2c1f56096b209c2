package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import yo.app.R;
import yo.mp.ui.settings.SettingsScreen;
import yo.ui.settings.SettingsPreferenceFragment;
import yo.ui.settings.ToolbarSettingsActivity;

/**
 * Settings screen whose preference fragment is built from the debug_settings XML.
 */
public final class DebugSettingsActivity extends ToolbarSettingsActivity {
    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new DebugSettingsFragment();
    }

    public static final class DebugSettingsFragment extends SettingsPreferenceFragment {
        public DebugSettingsFragment() {
            super(R.xml.debug_settings);
        }

        @Override
        public SettingsScreen createViewModel() {
            // The view model class is the debug settings screen, returned as the general SettingsScreen
            // type the base fragment expects.
            return (SettingsScreen) new ViewModelProvider(this).get(yo.mp.ui.settings.DebugSettingsFragment.class);
        }
    }
}
