/*
 * Extends Flag with a position, title and summary; the three-argument constructor passes position
 * and title up to Flag and also keeps its own copies.
 */
package yo.weather.ui.mp.viewmodel;

import yo.viewmodel.Flag;

public final class PropertyViewState extends Flag {
  /**
   * summary starts empty, not null, unless reassigned; toString prints it as is.
   */
  public int position;
  public String title;
  public String summary = "";

  /**
   * Leaves position at 0 and title null; only the enabled state reaches Flag.
   */
  public PropertyViewState(boolean enabled) {
    super(enabled);
  }

  public PropertyViewState(boolean enabled, int position, String title) {
    super(enabled, position, title);
    this.position = position;
    this.title = title;
  }

  public String toString() {
    return "PropertyViewState: position=" + this.position + ", title=" + this.title + ", summary=" + this.summary;
  }
}
