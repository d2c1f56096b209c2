package yo.lib.mp.model.ad;

import kotlin.jvm.functions.a;

public abstract class NativePopupAdController {
    public abstract void openDialog(a onShow);

    /**
     * Convenience overload that opens the dialog with no onShow callback.
     */
    public final void openDialog() {
        openDialog(null);
    }

    public abstract void dispose();
}
