package rs.core.astro

/**
 * A place on the earth in degrees.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)
