/*
 * Shows the daydream settings screen, with full-screen, night-mode and sound-volume preferences
 * backed by DreamOptions. The fragment builds and titles the preferences from an XML resource in
 * onCreateSettings, reads the stored values into them in onStart, and writes them back in onPause
 * before invalidating the model options. The activity forwards key presses to the fragment, so the
 * D-pad can change the volume. When the activity is started with the "inApp" extra, the screen
 * also keeps a "Set As Daydream" item, which finishes the activity with a result code.
 */
package yo.daydream;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import yo.app.R;
import yo.host.HostApp;
import yo.host.model.options.DreamOptions;
import yo.host.ui.options.SoundPreference;
import yo.lib.mp.model.YoModel;
import yo.ui.YoActivity;
import yo.ui.settings.BaseSettingsFragment;
import rs.core.locale.LocalizedStrings;

public class DreamSettingsActivity extends YoActivity {

    public static class DreamSettingsFragment extends BaseSettingsFragment {
        /**
         * Comes from the launching intent's "inApp" extra; when it is false, the "set_as_daydream"
         * item is removed from the screen.
         */
        private boolean inApp = false;

        /**
         * Called from onPause, so leaving the screen saves the settings even without an explicit
         * save action.
         */
        private void applySettings() {
            Object obj;

            obj = findPreference("full_screen");
            if(obj != null){
                DreamOptions.setFullScreen(((SwitchPreferenceCompat)obj).isChecked());
            }
            obj = findPreference("night_mode");
            if(obj != null){
                DreamOptions.setNightMode(((SwitchPreferenceCompat)obj).isChecked());
            }

            SoundPreference pref = (SoundPreference)findPreference("sound");
            // The slider works on 0 to 100 while the stored volume is 0 to 1, so a progress of 50
            // is saved as 0.5.
            DreamOptions.sound.setVolume((float)pref.getProgress() / 100);
            // Stops any sound preview that is still playing, so it does not keep playing after the
            // screen is paused.
            pref.stopPreview();

            // Invalidates the model options once all the values above are set, so the changes get
            // picked up together.
            YoModel.INSTANCE.getOptions().invalidate();
        }

        private void loadSettings() {
            PreferenceScreen root = (PreferenceScreen)findPreference("root");

            SoundPreference sound = (SoundPreference)findPreference("sound");
            // Turns the stored 0 to 1 volume back into slider units, so 0.5 becomes 50.
            sound.setSavedProgress((int)(DreamOptions.sound.getVolume() * 100.0f));

            Object obj = findPreference("full_screen");
            if (obj != null) {
                ((SwitchPreferenceCompat)obj).setChecked(DreamOptions.isFullScreen());
            }
            obj = findPreference("night_mode");
            if (obj != null) {
                ((SwitchPreferenceCompat)obj).setChecked(DreamOptions.isNightMode());
            }
        }

        /**
         * Left empty because the screen is built in onCreateSettings instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override // yo.ui.settings.BaseSettingsFragment
        protected void onCreateSettings(Bundle savedInstanceState) {

            addPreferencesFromResource(R.xml.dream_settings);
            // Reads the flag before the item is removed below, because the removal depends on it.
            this.inApp = getActivity().getIntent().getBooleanExtra("inApp", false);

            PreferenceScreen root = (PreferenceScreen)findPreference("root");

            Preference dreamPlaceItem = findPreference("set_as_daydream");
            dreamPlaceItem.setTitle(LocalizedStrings.translate("Set As Daydream"));
            if(!this.inApp) {
                root.removePreference(dreamPlaceItem);
            }

            Preference soundPlaceItem = findPreference("sound");
            if (soundPlaceItem != null) {
                soundPlaceItem.setTitle(LocalizedStrings.translate("Sound"));
            }
            Preference obj = findPreference("full_screen");
            obj.setTitle(LocalizedStrings.translate("Full Screen"));

            obj = findPreference("night_mode");
            obj.setTitle(LocalizedStrings.translate("Night mode"));
            obj.setSummary(LocalizedStrings.translate("Very dim display (for dark rooms)"));

        }

        // D-pad left/right changes the sound volume
        public void adjustVolume(int keyCode, KeyEvent event) {
            // Android key codes 21 and 22 are KEYCODE_DPAD_LEFT and KEYCODE_DPAD_RIGHT, and each
            // press moves the slider by 5 progress units; any other key leaves the delta at 0 and
            // changes nothing.
            int delta = 0;
            SoundPreference sound = (SoundPreference)findPreference("sound");

            if(keyCode == 21) {
                delta = -5;
            }
            else if (keyCode == 22) {
                delta = 5;
            }
            if(delta != 0) {
                sound.setProgress(sound.getProgress() + delta);
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The key is compared without regard to case; a click on any other preference does
            // nothing but is still reported as handled.
            if ("set_as_daydream".equalsIgnoreCase(preference.getKey())) {
                getActivity().setResult(6);
                getActivity().finish();
            }
            return true;
        }

        @Override // androidx.fragment.app.Fragment
        public void onPause() {
            applySettings();
            super.onPause();
        }

        @Override // androidx.fragment.app.Fragment
        public void onResume() {
            super.onResume();
            // The click listener is attached on each resume, and only while the item still exists,
            // because it is removed when the screen is not opened from the app.
            PreferenceScreen root = (PreferenceScreen)findPreference("root");
            Preference dreamPlaceItem = findPreference("set_as_daydream");
            if(dreamPlaceItem != null){
                dreamPlaceItem.setOnPreferenceClickListener(this);
            }
        }

        @Override // androidx.fragment.app.Fragment
        public void onStart() {
            super.onStart();
            getActivity().setTitle(LocalizedStrings.translate("Daydream"));
            // Loads in onStart and saves in onPause, so each visit reloads the stored values.
            loadSettings();

        }
    }

    public DreamSettingsActivity() {
        // Passes android.R.id.content as the container that holds the fragment.
        super(HostApp.readinessProvider, android.R.id.content);
    }

    @Override // yo.ui.YoActivity
    protected void onCreateContent(Bundle savedInstanceState) {
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change the media
        // volume while this screen is shown.
        setVolumeControlStream(3);
    }

    @Override // yo.ui.YoActivity
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DreamSettingsFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With no fragment attached the key goes straight to the default handling; otherwise the
        // fragment is cast to DreamSettingsFragment and can adjust the volume first.
        Fragment fragment = getCurrentFragment();
        if(fragment == null) {
            return super.onKeyDown(keyCode, event);
        }

        ((DreamSettingsFragment)fragment).adjustVolume(keyCode, event);

        // The key is passed on to super after the volume adjustment, so default key handling such
        // as back still happens.
        return super.onKeyDown(keyCode, event);
    }
}
