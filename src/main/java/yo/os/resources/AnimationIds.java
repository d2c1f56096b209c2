/*
 * Enter and exit animation resource ids, the same two AnimRes holds.
 */
package yo.os.resources;

import yo.app.R;

public abstract class AnimationIds {
    public static int enter = R.anim.enter;
    public static int exit = R.anim.exit;
}
