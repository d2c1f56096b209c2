/*
 * Declares the callbacks for landscape list items: selection, asking whether an item may be
 * selected, removal, and loading a thumbnail into an ImageView.
 */
package yo.host.ui.landscape.view;

import android.widget.ImageView;

import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem;

public interface ItemActions {
	void onItemSelected(int index, LandscapeItem item);
	boolean canSelectItem(int index, LandscapeItem item);
	void onItemRemoved(LandscapeItem item);
	void loadThumbnail(int listIndex, LandscapeItem item, ImageView imageView);
}
