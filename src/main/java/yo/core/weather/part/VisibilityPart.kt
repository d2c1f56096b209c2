package yo.core.weather.part

import obralio.FloatDataEntity

/**
 * Visibility: the distance the provider reports (detail, in meters), unlimited when the sky is
 * clear and nothing was reported.
 */
class VisibilityPart {
    var detail = FloatDataEntity()
    private var sky: WeatherPart? = null
    var distance = Float.NaN
        private set

    val isUnlimited: Boolean
        get() = distance.isInfinite()

    fun setSky(sky: WeatherPart) {
        this.sky = sky
    }

    fun update() {
        distance = when {
            detail.isProvided() -> detail.value
            sky?.clouds?.value == "clear" && sky?.precipitation?.isPrecipitating() != true -> Float.POSITIVE_INFINITY
            else -> Float.NaN
        }
    }

    fun clear() {
        detail.reset()
        distance = Float.NaN
    }

    override fun toString(): String = "detail=$detail, distance=$distance"
}
