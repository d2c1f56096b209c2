package yo.os.resources;

import yo.app.R;

// Drawables of the shared resources that the landscape screens name.
public abstract class OsDrawableIds {
    public static int ic_action_2 = R.drawable.ic_landscape_surprise;
    public static int ic_action_4096 = R.drawable.ic_landscape_delete;
    public static int icDelete = R.drawable.ic_landscape_delete;
}
