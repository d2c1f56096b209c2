/*
 * Mutable holder for one title string, which is null until setTitle is called.
 */
package yo.landcape.ui.mp.organizer.viewmodel;

public final class FolderTitle {
   private String title;

   public final String getTitle() {
      return this.title;
   }

   public final void setTitle(String title) {
      this.title = title;
   }
}
