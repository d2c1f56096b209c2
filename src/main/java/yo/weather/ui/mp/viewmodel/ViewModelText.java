/*
 * Groups a title and subtitle, both starting empty, with optional rich text.
 */
package yo.weather.ui.mp.viewmodel;

public final class ViewModelText {
  public String title = "";
  public String subtitle = "";
  public CharSequence text;
}
