package yo.os.resources;

import yo.app.R;

/**
 * Animations of a screen that slides in over another (enter) and out of it (exit).
 */
public abstract class AnimRes {
    public static int enter = R.anim.enter;
    public static int exit = R.anim.exit;
}
