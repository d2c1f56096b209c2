/*
 * Width and height pair, set only in the constructor and compared by value.
 */
package yo.widget.clock.util;

final class WidgetSize {
  private int height;
  private int width;

  public WidgetSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public final int getHeight() {
    return this.height;
  }

  public final int getWidth() {
    return this.width;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof WidgetSize)) {
      return false;
    }
    WidgetSize size = (WidgetSize) other;
    if (this.width != size.width) {
      return false;
    }
    return this.height == size.height;
  }

  /**
   * Combines the two as width*31+height, consistent with equals; for example 2x3 gives 2*31+3 =
   * 65.
   */
  public int hashCode() {
    return Integer.hashCode(this.width) * 31 + Integer.hashCode(this.height);
  }

  public String toString() {
    return "WidgetView(width=" + this.width + ", " + "height=" + this.height + ')';
  }
}
