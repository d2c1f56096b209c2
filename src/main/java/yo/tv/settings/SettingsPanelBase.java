/*
 * Empty abstract base type with no members; subclasses inherit nothing from it.
 */
package yo.tv.settings;

public abstract class SettingsPanelBase {

}
