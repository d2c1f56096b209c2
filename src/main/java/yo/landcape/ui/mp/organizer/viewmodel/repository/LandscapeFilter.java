package yo.landcape.ui.mp.organizer.viewmodel.repository;

import java.util.List;

import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem;

/**
 * Takes the category list built so far and returns the next one.
 */
public interface LandscapeFilter {
   List<CategoryViewItem> filter(List<CategoryViewItem> items);
}
