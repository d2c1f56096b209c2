/*
 * Abstract holder for a show and a hide callback, each a Function1 that stays null until set;
 * subclasses implement reset().
 */
package rs.lib.mp.ui;

import kotlin.jvm.functions.Function1;

abstract public class ToggleCallbacks {
    private Function1 onShow;
    private Function1 onHide;

    public final Function1 getOnHide() {
        return this.onHide;
    }

    public final Function1 getOnShow() {
        return this.onShow;
    }

    public final void setOnHide(Function1 onHide) {
        this.onHide = onHide;
    }

    public final void setOnShow(Function1 onShow) {
        this.onShow = onShow;
    }

    public abstract void reset();
}
