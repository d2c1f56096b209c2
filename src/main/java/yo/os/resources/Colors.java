package yo.os.resources;

import yo.app.R;

/**
 * Colours of the "Buy now!" text in the notification's forecast offer, for the light and night
 * themes.
 */
public abstract class Colors {
  public static int purchaseText = R.color.purchase_text;
  public static int purchaseTextNight = R.color.purchase_text_night;
}
