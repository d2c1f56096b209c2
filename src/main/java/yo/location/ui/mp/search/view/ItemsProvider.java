/*
 * Supplies the current list of items; the List is raw-typed, so callers must cast its elements.
 */
package yo.location.ui.mp.search.view;

import java.util.List;

public interface ItemsProvider {
  List getItems();
}
