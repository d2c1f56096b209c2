/*
 * Holds one public enabled flag, set at construction and writable directly.
 */
package yo.landcape.ui.mp.organizer.viewmodel;

public final class ViewState {
   public boolean enabled;

   public ViewState(boolean enabled) {
      this.enabled = enabled;
   }
}
