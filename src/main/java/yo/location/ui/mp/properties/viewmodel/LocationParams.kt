/*
 * Input for the properties view model: the location ID it opens with and whether that location is
 * home.
 */
package yo.location.ui.mp.properties.viewmodel

class LocationParams(val locationId: String, val home: Boolean)
