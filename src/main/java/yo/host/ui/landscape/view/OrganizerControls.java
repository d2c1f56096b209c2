/*
 * Declares a pair of show and hide operations that take no arguments.
 */
package yo.host.ui.landscape.view;

public interface OrganizerControls {
	void show();

	void hide();
}
