package yo.notification.temperatureleap

/**
 * The fields hold what the builder stores: temperature holds the headline drawable,
 * comparedTemperature the notification icon, timeMillis a color int.
 */
class TemperatureLeapData(
    /**
     * Temperature Leap Icon
     */
    var temperature: Int = 0,

    /**
     * Temperature Leap icon (rise/fall)
     */
    var comparedTemperature: Int = 0,

    /**
     * Notification color.
     */
    var timeMillis: Int = 0,

    var topText: String = "",

    var bottomText: String = "",

    var timeText: String = ""
) {
  override fun toString(): String = "top=$topText, bottom=$bottomText"
}
