/*
 * Six constants naming the kinds of items a list can hold.
 */
package yo.weather.ui.mp.viewmodel;

public enum ItemType {
  TYPE_PROVIDER, TYPE_STATION, TYPE_LOADING, TYPE_ERROR, TYPE_HEADER, TYPE_ADD_CUSTOM_WEATHER_STATION
}
