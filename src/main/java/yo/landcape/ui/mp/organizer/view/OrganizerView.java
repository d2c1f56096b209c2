/*
 * Two calls on a view: redraw it, or show a message given by id.
 */
package yo.landcape.ui.mp.organizer.view;

public interface OrganizerView {
   void refresh();

   void showMessage(int messageId);
}
