/*
 * Mutable holder for a clock's top, bottom and left offsets and its text size; toString prints
 * them as comma-separated name=value pairs.
 */
package yo.widget.clock.util;

public final class ClockLayoutMetrics {
  public int bottom;
  public int left;
  public int textSize;
  public int top;

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("top=").append(this.top);
    sb.append(", bottom=").append(this.bottom);
    sb.append(", left=").append(this.left);
    sb.append(", textSize=").append(this.textSize);
    return sb.toString();
  }
}
