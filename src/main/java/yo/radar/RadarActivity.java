/*
 * Shows the radar screen as a RadarFragment in fragment_container, passing
 * HostApp.readinessProvider to YoActivity. onCreateContent hides any action bar and inflates
 * activity_map; if that throws an InflateException, it shows a localized error toast and finishes
 * the activity.
 */
package yo.radar;

import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import rs.core.locale.LocalizedStrings;

import yo.app.R;
import yo.host.HostApp;
import yo.ui.YoActivity;

public final class RadarActivity extends YoActivity {
	public RadarActivity() {
		super(HostApp.readinessProvider, R.id.fragment_container);
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		try {
			this.setContentView(R.layout.activity_map);
		} catch (InflateException e) {
			Toast.makeText(this, LocalizedStrings.get("Error"), Toast.LENGTH_LONG).show();
			this.finish();
		}

	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		Fragment result = new RadarFragment();
		Intent intent = this.getIntent();
		// Extras may be null when the intent carries none, and the fragment then has no arguments.
		result.setArguments(intent.getExtras());
		return result;
	}
}
