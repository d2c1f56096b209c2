/*
 * Resource id of the view that shows progress text.
 */
package yo.os.resources;

import yo.app.R;

public abstract class ViewIds {
    public static int progressText = R.id.progress_text;
}
