package rs.core.system;

/**
 * Abstract base; Preferences.createTask takes it as input.
 */
public abstract class SystemInfo {
    /**
     * The landscape is drawn in 3D (the time bar then stands over it in landscape orientation);
     * the host sets it, nothing in this tree draws in 3D.
     */
    public static boolean use3d = false;
}
