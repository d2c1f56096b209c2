/*
 * Vespa-style motorbike with a 160-wide base, its own seat points and headlights, four fallback
 * symbols and a minimum speed tied to streetLife.scale.
 */
package yo.nativeland.shared.town.motorbike

import rs.lib.mp.math.Point2
import yo.nativeland.shared.town.street.StreetLife

class VespaMotorbike(streetLife: StreetLife) : yo.nativeland.shared.town.motorbike.Motorbike(streetLife, "VespaSymbol") {
    init {
        val scale = streetLife.scale
        // Seats scale with the street: at scale 1, dt is 0.35, so the driver sits at (-10.5,
        // -25.2).
        val dt = 0.35f * scale
        setBaseWidth(160.toFloat())
        setTargetSpeedRange(0.06f, 0.15f)
        addHeadLight(42.toFloat(), -91.toFloat())
        setHeadLightOffset(140.toFloat(), 50.toFloat())
        driverSitPoint = Point2(-30 * dt, -72 * dt)
        passengerSitPoint = Point2(-60 * dt, -72f * dt)
        // Minimum speed grows with the street scale, e.g. 0.0002 at scale 2.
        minSpeed = 1.0E-4f * scale
        val variations: Array<String> = arrayOf("vespa-01", "vespa-02", "vespa-03", "vespa-04")
        fallbackSymbols = variations
    }
}
