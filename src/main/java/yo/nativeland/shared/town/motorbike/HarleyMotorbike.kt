/*
 * Harley-style motorbike with a 204-wide base, its own seat points and headlight position, a
 * target speed range of 0.06 to 0.15 and four fallback symbols.
 */
package yo.nativeland.shared.town.motorbike

import rs.lib.mp.math.Point2
import yo.nativeland.shared.town.street.StreetLife

class HarleyMotorbike(streetLife: StreetLife) : yo.nativeland.shared.town.motorbike.Motorbike(streetLife, "HarleySymbol") {
    init {
        setBaseWidth(204F)
        // Seat offsets scale with the landscape: at landscapeVectorScale 2, dt is 0.7 and the
        // driver sits at (-39.9, -42).
        val dt = 0.35f * this.landscapeVectorScale
        driverSitPoint = Point2(-57 * dt, -60 * dt)
        passengerSitPoint = Point2(-85 * dt, -62 * dt)
        setTargetSpeedRange(0.06f, 0.15f)
        addHeadLight(48f, -83f)
        setHeadLightOffset(120f, 40f)
        val variations: Array<String> = arrayOf("harley-01", "harley-02", "harley-03", "harley-04")
        fallbackSymbols = variations
    }
}
