/*
 * Hosts the TV interface. The constructor turns on television mode and passes the root fragment's
 * container id to the base class, and createFragment supplies a TvRootFragment for that container.
 * Back presses and new intents go to the fragment in that container before default handling. A
 * paused flag follows the pause and resume lifecycle.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import rs.lib.AppLog;
import rs.lib.DeviceProfile;

import yo.activity.MainFragment;
import yo.app.R;
import yo.host.HostApp;
import yo.ui.BaseYoActivity;

public class TvActivity extends BaseYoActivity {
    /**
     * Starts true, so the activity counts as paused until its first onResume. It is a boxed
     * Boolean that is set only to TRUE or FALSE.
     */
    Boolean paused = Boolean.valueOf(true);

    /**
     * Television mode is switched on at construction, ahead of every lifecycle callback.
     */
    public TvActivity() {
        super(HostApp.readinessProvider, R.id.tv_root_fragment);
        AppLog.logDebugMessage("TvActivity()");
        DeviceProfile.setTelevisionMode(true);
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new TvRootFragment();
    }

    @Override
    protected void onCreateContent(Bundle bundle) {
        this.setContentView(R.layout.tv_activity);
        AppLog.logFormattedTagged("TvActivity", "doCreate: %s", this.getIntent());
    }

    @Override
    public void onBackPressed() {
        // Back is consumed when the container holds a TvRootFragment or MainFragment whose
        // canGoBack returns true. Any other case falls through to the default back behaviour.
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        if (fragment instanceof TvRootFragment) {
            TvRootFragment tvRootFragment = (TvRootFragment)fragment;
            if (tvRootFragment != null && tvRootFragment.canGoBack()) {
                return;
            }
        }
        // Checked only when the fragment is not a TvRootFragment, or when that fragment declined
        // the press.
        if (fragment instanceof MainFragment && ((MainFragment)fragment).canGoBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that arrive while the activity already exists are forwarded only when the
        // container holds a TvRootFragment.
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        if (fragment instanceof TvRootFragment) {
            TvRootFragment tvRootFragment = (TvRootFragment)fragment;
            if (tvRootFragment != null) {
                tvRootFragment.handleIntent(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set after super.onPause, and cleared after super.onResume in onResume.
        this.paused = Boolean.TRUE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = Boolean.FALSE;
    }
}
