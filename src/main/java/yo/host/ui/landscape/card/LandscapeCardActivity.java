/*
 * Hosts a LandscapeCardFragment in the landscape card layout. The fragment receives the launching
 * intent's extras unchanged as its arguments, so it reads the same keys the caller put in.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import yo.app.R;
import yo.host.HostApp;
import yo.landcape.ui.mp.StringIds;
import yo.ui.YoActivity;

public final class LandscapeCardActivity extends YoActivity {
	public LandscapeCardActivity() {
		super(HostApp.readinessProvider, R.id.fragment_container);
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(StringIds.landscapeCardLayout);
	}

	@Override
	protected LandscapeCardFragment createFragment(Bundle savedInstanceState) {
		LandscapeCardFragment fragment = new LandscapeCardFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}
}
