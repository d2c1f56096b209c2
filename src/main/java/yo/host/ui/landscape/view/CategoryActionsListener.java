package yo.host.ui.landscape.view;

/**
 * A category's action buttons: the add button is the primary action (show), the restore button
 * the secondary one (hide).
 */
public interface CategoryActionsListener extends OrganizerControls {
	void onPrimaryAction();

	void onSecondaryAction();

	@Override
	default void show() {
		onPrimaryAction();
	}

	@Override
	default void hide() {
		onSecondaryAction();
	}
}
