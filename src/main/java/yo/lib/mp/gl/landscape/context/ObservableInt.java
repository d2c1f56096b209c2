/*
 * An int that fires its changed signal only when setValue stores a different value; because it
 * starts at 0, a first setValue(0) fires nothing.
 */
package yo.lib.mp.gl.landscape.context;

import rs.core.event.UnitSignal;

public final class ObservableInt {
    public UnitSignal changed = new UnitSignal();
    private int value;

    public ObservableInt() {
    }

    public final void setValue(int value) {
        if (this.value == value) {
            return;
        }
        this.value = value;
        this.changed.fire();
    }
}
