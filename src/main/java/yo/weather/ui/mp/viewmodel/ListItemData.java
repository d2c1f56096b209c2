/*
 * Holds a title and icon resource id for one list entry, printable as text.
 */
package yo.weather.ui.mp.viewmodel;

public final class ListItemData {
  public String title;
  public int iconRes;

  public String toString() {
    return super.toString() + " t=" + title + " " + "ic=" + this.iconRes;
  }
}
