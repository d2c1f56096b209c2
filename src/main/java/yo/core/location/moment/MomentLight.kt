package yo.core.location.moment

import rs.core.event.Observable

/**
 * The daylight of a moment: [darkness] is 0 while the sun is above the horizon, 1 from human dark
 * (the sun 6 degrees down) on, and grows linearly in between.
 */
class MomentLight {
    val darkness = Observable(0f)

    internal fun update(sunElevation: Double) {
        darkness.value = (-sunElevation / HUMAN_DARK_DEPTH).coerceIn(0.0, 1.0).toFloat()
    }

    private companion object {
        const val HUMAN_DARK_DEPTH = 6.0
    }
}
