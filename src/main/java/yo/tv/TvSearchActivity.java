/*
 * Hosts the TV search fragment declared in its layout and adapts remote keys to it.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import yo.app.R;

public class TvSearchActivity extends FragmentActivity {
    private TvSearchFragment searchFragment;

    /**
     * A left press moves focus to the results only when hasSearchResults is false. The key then
     * still goes through default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // 21 is KeyEvent.KEYCODE_DPAD_LEFT
        if (keyCode == 21 && !this.searchFragment.hasSearchResults()) {
            this.searchFragment.moveFocusToResults();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.tv_search_layout);
        // The key and search handlers assume this lookup found the fragment; they do not check for
        // null.
        this.searchFragment = (TvSearchFragment)this.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    /**
     * With results present, the search key starts a new TvSearchActivity; otherwise it starts
     * voice search. The request is always reported as handled.
     */
    public boolean onSearchRequested() {
        if (this.searchFragment.hasSearchResults()) {
            this.startActivity(new Intent(this, TvSearchActivity.class));
        } else {
            this.searchFragment.startVoiceSearch();
        }
        return true;
    }
}
