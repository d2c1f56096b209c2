package yo.landcape.ui.mp.organizer.viewmodel.repository;

import java.util.List;

/**
 * Takes and returns a raw List, so element types are not checked at compile time.
 */
public interface LandscapeFilter {
   List filter(List items);
}
