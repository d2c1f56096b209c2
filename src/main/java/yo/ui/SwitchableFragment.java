/*
 * Abstract base over PermissionCallback that adds one enabled flag, which stays false until
 * setEnabled is called.
 */
package yo.ui;

import yo.lib.mp.PermissionCallback;

public abstract class SwitchableFragment extends PermissionCallback {
    private boolean enabled;

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
