package rs.core.system;

/**
 * Abstract base with no members; Preferences.createTask takes it as input.
 */
public abstract class SystemInfo {
}
