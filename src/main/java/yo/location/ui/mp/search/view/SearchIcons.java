/*
 * Maps each location type to the drawable id shown beside a search entry, taking ids from two
 * resource holders. NONE maps to 0, meaning no icon.
 */
package yo.location.ui.mp.search.view;

import kotlin.NoWhenBranchMatchedException;

import yo.location.ui.mp.SearchIconIds;
import yo.location.ui.mp.search.LocationItem.LocationType;
import yo.os.resources.DrawableIds;

public abstract class SearchIcons {

  public static final int getIconRes(LocationType type) {
    return resolveIconRes(type);
  }

  private static final int resolveIconRes(LocationType type) {
    switch (type) {
      case NONE:
        return 0;
      case TARGET:
        return DrawableIds.targetIcon;
      case GEO_LOCATION:
        return SearchIconIds.geoLocationIcon;
      case FAVORITE:
        return SearchIconIds.favoriteIcon;
      case RECENT:
        return DrawableIds.recentIcon;
      case AIRPORT:
        return DrawableIds.airportIcon;
      case DRAG_HANDLE:
        return SearchIconIds.dragHandleIcon;
      default:
        // Reached for any LocationType constant not listed above; the lookup then throws instead
        // of returning an id. A null type fails at the switch.
        throw new NoWhenBranchMatchedException();
    }
  }
}
