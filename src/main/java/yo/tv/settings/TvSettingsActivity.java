/*
 * Hosts the TV settings pages. On creation it installs OptionsFragment as the root guided step in
 * the content view. Back presses go through the top page's usesDefaultBackground, which can hold
 * back while that page shows a dialog.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import rs.core.MpLoggerKt;

import yo.host.HostApp;
import yo.ui.BaseYoActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TvSettingsActivity extends BaseYoActivity {

    public TvSettingsActivity() {
        // The base activity gets the host readiness provider and the content container id.
        super(HostApp.readinessProvider, android.R.id.content);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        // Restoring from saved state is not supported, so the activity logs and finishes.
        if (savedInstanceState != null) {
            MpLoggerKt.log(getClassName(), "doCreate: restoring activity is NOT supported now");
            finish();
        }
        OptionsFragment fragment = new OptionsFragment();
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        GuidedStepSupportFragment topFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        // With no guided step on top, normal back handling applies.
        if (topFragment == null) {
            super.onBackPressed();
            return;
        }

        // the top settings page may consume the back press
        boolean returnBackStackAllowed = true;
        if (topFragment instanceof SettingsGuidedStepFragment) {
            SettingsGuidedStepFragment guidedFragment = (SettingsGuidedStepFragment) topFragment;
            // A true result means the page handled back itself, so the back stack is not popped.
            if (guidedFragment.usesDefaultBackground()) {
                returnBackStackAllowed = false;
            }
        }

        if (returnBackStackAllowed) {
            super.onBackPressed();
        }
    }
}
