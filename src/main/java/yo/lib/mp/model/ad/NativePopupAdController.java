/*
 * Base for a popup ad dialog: subclasses open it, optionally with a show callback, and dispose it.
 */
package yo.lib.mp.model.ad;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public abstract class NativePopupAdController {
    public abstract void openDialog(Function0<Unit> onShow);

    public final void openDialog() {
        openDialog(null);
    }

    public abstract void dispose();
}
