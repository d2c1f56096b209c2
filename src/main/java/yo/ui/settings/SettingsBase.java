/*
 * Declares an empty abstract class with no fields or methods.
 */
package yo.ui.settings;

public abstract class SettingsBase {
}
