/*
 * Mutable holder for a count and an active flag, which start at 0 and false; no checks are made on
 * either value.
 */
package yo.landcape.ui.mp.comments.viewmodel.repository;

public final class RepositoryState {
   private int count;
   private boolean active;

   public final int getCount() {
      return this.count;
   }

   public final boolean getActive() {
      return this.active;
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   public final void setCount(int count) {
      this.count = count;
   }
}
