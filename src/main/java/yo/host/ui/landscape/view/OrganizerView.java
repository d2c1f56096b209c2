/*
 * Declares an organizer view contract: binding a View, exposing its ViewState, visibility
 * callbacks, clearing selection and reloading.
 */
package yo.host.ui.landscape.view;

import android.view.View;

import yo.landcape.ui.mp.organizer.viewmodel.ViewState;

public interface OrganizerView {
	void bindView(View view);
	ViewState getModel();
	void onShown();
	void onHidden();
	void clearSelection();

	void reload();
}
