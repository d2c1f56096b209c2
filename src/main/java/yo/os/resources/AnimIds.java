package yo.os.resources;

/**
 * Animations of a closing screen: it fades out.
 */
public abstract class AnimIds {
    public static int fade = android.R.anim.fade_out;
}
