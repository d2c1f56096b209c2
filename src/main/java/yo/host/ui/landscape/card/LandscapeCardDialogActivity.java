/*
 * Hosts a LandscapeCardFragment in the landscape card layout, passing the launching intent's
 * extras as arguments. It differs from LandscapeCardActivity only in the readiness source and
 * container id it gives the base class.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import yo.landcape.ui.mp.StringIds;
import yo.lib.mp.model.YoModel;
import yo.os.resources.LayoutIds;
import yo.ui.YoActivity;

public final class LandscapeCardDialogActivity extends YoActivity {
	public LandscapeCardDialogActivity(){
		super(YoModel.buildAsyncAccess(), LayoutIds.fragmentContainer);
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		setContentView(StringIds.landscapeCardLayout);
	}

	@Override
	protected LandscapeCardFragment createFragment(Bundle savedInstanceState){
		LandscapeCardFragment fragment = new LandscapeCardFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

}
