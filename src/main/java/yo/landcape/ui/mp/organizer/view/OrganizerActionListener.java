package yo.landcape.ui.mp.organizer.view;

/**
 * The organizer's action mode: onAction gets the clicked action's id, onDismiss runs when the
 * mode ends.
 */
public interface OrganizerActionListener extends OrganizerView {
   void onDismiss();

   void onAction(int id);

   @Override
   default void refresh() {
      onDismiss();
   }

   @Override
   default void showMessage(int messageId) {
      onAction(messageId);
   }
}
