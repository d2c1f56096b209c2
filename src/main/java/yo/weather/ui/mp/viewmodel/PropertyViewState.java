package yo.weather.ui.mp.viewmodel;

import yo.viewmodel.Flag;

public final class PropertyViewState extends Flag {
  /**
   * s starts empty, not null, unless reassigned; toString prints it as is.
   */
  public String s = "";

  public PropertyViewState(boolean enabled) {
    super(enabled);
  }

  public PropertyViewState(boolean enabled, int id, String text) {
    super(enabled, id, text);
  }

  public String toString() {
    return "PropertyViewState: id=" + this.id + ", text=" + this.text + ", s=" + this.s;
  }
}
