/*
 * Maps an int code to the WidgetSettings.ThemeMode constant whose code field matches, by a linear
 * scan over values().
 */
package yo.widget;

public abstract class WidgetTypeLookup {
  public static final WidgetSettings.ThemeMode forValue(int value) {
    return findByValue(value);
  }

  /**
   * Returns the first constant whose code equals value; a code that no constant carries throws
   * Error instead of returning null.
   */
  private static final WidgetSettings.ThemeMode findByValue(int value) {
    WidgetSettings.ThemeMode[] values = WidgetSettings.ThemeMode.values();
    int length = values.length;
    int index = 0;
    WidgetSettings.ThemeMode widgetAppearance;

    while (true) {
      if (index >= length) {
        widgetAppearance = null;
        break;
      }
      widgetAppearance = values[index];
      if (widgetAppearance.code == value) {
        break;
      }
      index++;
    }

    if (widgetAppearance == null) {
      throw (new Error("Unknown value " + value));
    }

    return widgetAppearance;
  }
}
