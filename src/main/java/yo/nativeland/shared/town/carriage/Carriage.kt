/*
 * Defines a slow street vehicle that moves forward on a tick only while its state is 0, and plays
 * one of several numbered sounds when tapped. When added to the stage it gives each wheel a random
 * angle and sizes both its displayed dimensions and a hit rectangle from the content bounds.
 */
package yo.nativeland.shared.town.carriage

import kotlin.math.PI
import kotlin.math.max
import kotlin.random.Random
import rs.core.random.randomElement
import rs.core.random.randomInt
import rs.core.system.DeviceInfo
import rs.core.util.TextUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.car.CarColors
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.vehicle.StreetVehicle

class Carriage(streetLife: StreetLife) : StreetVehicle(streetLife, "CarriageSymbol", 0.35f) {
    private var tapCount = 0
    override fun onInit() {
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // A random fraction of 360 degrees is converted to radians, so each wheel starts at an
        // angle in [0, 2π).
        checkNotNull(frontWheel).rotation = (Random.nextFloat() * 360 * PI / 180).toFloat()
        checkNotNull(rearWheel).rotation = (Random.nextFloat() * 360 * PI / 180).toFloat()

        // keep the hit area at least 30 density pixels thick, converted to car positional units
        val density = DeviceInfo.getDensity()
        val thicknessPx = (DeviceInfo.getDensity() * 30).toInt()
        val c = Point2()
        c.values[0] = DisplayUtils.getWidth(this.content)
        c.values[1] = DisplayUtils.getHeight(this.content)
        // width and height use the unpadded content size; only the hit rectangle below gets the
        // minimum. Example: density 2 and scale 0.5 give 60 px, so a side shorter than 120 content
        // units is raised to 120.
        this.width = c.values[0] * scale
        this.height = c.values[1] * scale
        c.values[0] = max(c.values[0], (density * 30).toInt() / scale)
        c.values[1] = max(c.values[1], thicknessPx / scale)
        // The rectangle is anchored at bottom center: x spans -w/2..w/2 and y spans -h..0 around
        // the origin.
        hitRect = Rect2(-c.values[0] / 2, -c.values[1], c.values[0], c.values[1])

    }

    override fun doTap(event: TouchEvent) {
        super.doTap(event)
        tapCount++
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (getState() == 0) {
            moveForward(dt.toFloat())
        }
    }

    override fun onTapped() {
        playSound("baby-" + TextUtil.formatNumber(randomInt(1, 10)), 0.7f)
    }

    init {
        setBaseWidth(85f)
        setScale5(11.975f)
        colorLayer1Index = randomElement(CarColors.bodyColors)
        fallbackSymbols = HonkSounds.instance.honkNames
    }
}
