package yo.os.resources;

import yo.app.R;

/**
 * Ids of the sky eraser's menu items and bar buttons (done, the debug open-any item, the colour
 * killer toggle).
 */
public abstract class ItemIds {
    public static int done = R.id.done;
    public static int openAny = R.id.open_any;
    public static int colorKillerButton = R.id.color_killer_button;
}
