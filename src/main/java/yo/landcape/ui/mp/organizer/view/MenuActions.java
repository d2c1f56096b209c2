/*
 * Turns a menu item into an action flag by its id: view_7f0b0048 gives 4096, view_7f0b0059 gives
 * 16, and any other id throws an Error.
 */
package yo.landcape.ui.mp.organizer.view;

import android.view.MenuItem;

import yo.landcape.ui.mp.ViewIds;

public abstract class MenuActions {
   public static final int toActionFlags(MenuItem item) {
      return mapItemId(item);
   }

   private static final int mapItemId(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != ViewIds.view_7f0b0048) {
         if (itemId == ViewIds.view_7f0b0059) {
            return 16;
         } else {
            StringBuilder builder = new StringBuilder();
            builder.append("Unknown item id ");
            builder.append(item.getItemId());
            // Error is not an Exception, so a catch (Exception) block in a caller does not stop
            // it.
            throw new Error(builder.toString());
         }
      } else {
         return 4096;
      }
   }
}
