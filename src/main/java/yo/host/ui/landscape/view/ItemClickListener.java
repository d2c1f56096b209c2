/*
 * Declares a single callback that receives a clicked landscape item and its index.
 */
package yo.host.ui.landscape.view;

import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem;

public interface ItemClickListener {
	void onItemClick(int index, LandscapeItem item);
}
