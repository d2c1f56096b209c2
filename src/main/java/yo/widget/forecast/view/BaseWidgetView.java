/*
 * Shared base for widget view builders. It holds the app context, layout id, background image,
 * colors, alpha and hidden flag, which subclasses read when buildRemoteViews turns them into
 * RemoteViews.
 */
package yo.widget.forecast.view;

import android.content.Context;
import android.widget.RemoteViews;

import rs.lib.RsSystemContext;

public abstract class BaseWidgetView {
  protected Context context;
  protected int layoutId;

  public int imageRes;
  protected boolean useBackgroundImage;

  /**
   * -1 is 0xFFFFFFFF, opaque white.
   */
  public int textColor = -1;

  public int backgroundColor = 0;
  /**
   * Opacity from 0 to 1; subclasses scale it to 0..255 for image alpha.
   */
  public float alpha = 1;

  protected boolean hidden = false;

  protected BaseWidgetView() {
    context = RsSystemContext.requireInstance().getAppContext();
  }

  public void setLayoutId(int value) {
    layoutId = value;
  }

  public abstract RemoteViews buildRemoteViews();

  public void setHidden(boolean value) {
    hidden = value;
  }

  public void setUseBackgroundImage(boolean value) {
    useBackgroundImage = value;
  }
}
