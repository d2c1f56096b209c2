/*
 * One weather-list row: id, title, provider or station summary, and optional station.
 */
package yo.location.ui.mp.properties.viewmodel

import yo.core.location.LocationInfo2

class WeatherItem(val id: String, val title: String, val summary: String, val station: LocationInfo2? = null)
