package yo.os.resources;

import yo.app.R;

/**
 * View ids of the notification's forecast cell background: the two sky halves and the gradient
 * halves laid over them.
 */
public abstract class Ids {
  public static int skyTop = R.id.sky_top;
  public static int skyBottom = R.id.sky_bottom;
  public static int gradientTop = R.id.gradient_top;
  public static int gradientBottom = R.id.gradient_bottom;
}
