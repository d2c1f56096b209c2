package yo.skyeraser.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** System bar handling of the sky eraser's photo screens. */
public abstract class WindowUtils {

    /**
     * Immersive: the status and navigation bars are hidden and the content is laid out under
     * them; a swipe from the edge shows them again for a while (sticky) or until the next
     * immersive call. Not immersive: the bars show and the layout flags are cleared.
     */
    public static void applyImmersiveMode(Activity activity, ViewGroup decorView, boolean immersive, boolean sticky) {
        int flags = 0;
        if (immersive) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | (sticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        decorView.setSystemUiVisibility(flags);
    }
}
