/*
 * Holds one weather observation with its position and timing, and converts it to and from a
 * WorkManager Data payload so it can travel as worker input or output. toData and fromData use the
 * same keys, so a round trip keeps every field; locationId is written only when non-null.
 */
package yo.host.worker

import androidx.work.Data

class ObservedWeather {
    var locationId: String? = null
    var weather: String = ""
    var holdForMillis: Long = 0
    var utcObserved: Long = 0
    var latitude: Double = .0
    var longitude: Double = .0
    var altitude: Double = .0
    var accuracy: Float = Float.NaN

    fun toData(): Data {
        val builder = Data.Builder()
            .putString("weather", weather)
            .putLong("utc_observed", utcObserved)
            .putDouble("lat", latitude)
            .putDouble("lon", longitude)
            .putDouble("altitude", altitude)
            .putFloat("accuracy", accuracy)
            .putLong("holdFor", holdForMillis)
        val id = locationId
        if (id != null) {
            builder.putString("locationId", id)
        }
        return builder.build()
    }

    companion object {
        fun fromData(data: Data): ObservedWeather {
            val observed = ObservedWeather()
            observed.weather = data.getString("weather") ?: ""
            observed.holdForMillis = data.getLong("holdFor", 0L)
            observed.utcObserved = data.getLong("utc_observed", 0L)
            observed.latitude = data.getDouble("lat", .0)
            observed.longitude = data.getDouble("lon", .0)
            observed.altitude = data.getDouble("altitude", .0)
            // A missing accuracy key reads back as 0f, not the NaN the field starts with.
            observed.accuracy = data.getFloat("accuracy", .0f)
            observed.locationId = data.getString("locationId")
            return observed
        }
    }
}
