/*
 * Menu resource ids; done and skyEraserDone both name the same done menu.
 */
package yo.os.resources;

import yo.app.R;

public abstract class MenuIds {
    public static int done = R.menu.done;
    public static int skyEraser = R.menu.sky_eraser;
    public static int skyEraserDone = R.menu.done;
    public static int skyEraserEdit = R.menu.sky_eraser_forward;
}
