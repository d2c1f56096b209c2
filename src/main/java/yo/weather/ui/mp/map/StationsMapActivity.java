/*
 * Stations map activity: it sets the map layout as its content, hides the action bar when one
 * exists, and builds a StationsMapFragment that receives the launching intent's extras as its
 * arguments.
 */
package yo.weather.ui.mp.map;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import yo.lib.mp.model.YoModel;
import yo.ui.YoActivity;
import yo.weather.ui.mp.WeatherDimenIds;
import yo.weather.ui.mp.WeatherLayoutIds;

public final class StationsMapActivity extends YoActivity {
    public StationsMapActivity() {
        super(YoModel.buildAsyncAccess(), WeatherDimenIds.cardCorner);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(WeatherLayoutIds.layoutMap);
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the hide call is
        // guarded.
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    @Override
    protected StationsMapFragment createFragment(Bundle savedInstanceState) {
        StationsMapFragment fragment = new StationsMapFragment();
        // The extras are passed on unchanged, so the fragment sees the same keys the caller put on
        // the intent; null extras leave the fragment without arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
