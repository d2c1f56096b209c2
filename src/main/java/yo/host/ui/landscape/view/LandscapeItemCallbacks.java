package yo.host.ui.landscape.view;

import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem;

/**
 * The organizer's landscape tiles: a click, a long click, a click on the selected tile's
 * properties strip (onItemExtraClick, see LandscapeViewHolder) and thumbnail loading. The tile's
 * bind-time call (onItemRemoved) has no counterpart in the organizer.
 */
public interface LandscapeItemCallbacks extends ItemActions {
	void onItemClick(int position, LandscapeItem item);

	boolean onItemLongClick(int position, LandscapeItem item);

	void onItemExtraClick(LandscapeItem landscape);

	@Override
	default void onItemSelected(int index, LandscapeItem item) {
		onItemClick(index, item);
	}

	@Override
	default boolean canSelectItem(int index, LandscapeItem item) {
		return onItemLongClick(index, item);
	}

	@Override
	default void onItemRemoved(LandscapeItem item) {
	}
}
