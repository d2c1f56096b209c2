package yo.host.ui.landscape.view;

import android.view.View;

import yo.landcape.ui.mp.organizer.viewmodel.CreateLandscapeState;
import yo.landcape.ui.mp.organizer.viewmodel.ViewState;

/**
 * The organizer's create-landscape row under the names its fragment gives: the create button is
 * onCreateClick, the gallery button onSecondaryClick, a tap on the row onMoreClick; an enabled
 * state shows the showcase on the row's content, a disabled one hides it.
 */
public interface CreateLandscapeCallbacks extends OrganizerView {
	void onMoreClick();

	void onCreateClick();

	void hideShowcase();

	void onSecondaryClick();

	void showShowcase(View targetView);

	CreateLandscapeState getState();

	@Override
	default void bindView(View view) {
		showShowcase(view);
	}

	@Override
	default ViewState getModel() {
		CreateLandscapeState state = getState();
		return state == null ? null : new ViewState(state.enabled);
	}

	@Override
	default void onShown() {
		onCreateClick();
	}

	@Override
	default void onHidden() {
		onSecondaryClick();
	}

	@Override
	default void clearSelection() {
		hideShowcase();
	}

	@Override
	default void reload() {
		onMoreClick();
	}
}
