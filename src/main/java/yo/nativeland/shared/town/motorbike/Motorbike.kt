/*
 * Shared behaviour for two-wheelers that can carry a driver and a passenger as child figures. It
 * picks a random body colour when none is set, changes target speed on taps and moves forward only
 * in state 0. Subclasses must assign both sit points in their init before setDriver or
 * setPassenger is called.
 */
package yo.nativeland.shared.town.motorbike

import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TouchEvent
import yo.nativeland.shared.town.car.CarColors
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.vehicle.StreetVehicle

abstract class Motorbike(streetLife: StreetLife, symbolName: String) :
    StreetVehicle(streetLife, symbolName, 0.35f) {
    private var driver: BaseMan? = null
    private var passenger: BaseMan? = null
    protected lateinit var driverSitPoint: Point2
    protected lateinit var passengerSitPoint: Point2

    private var tapCount = 0

    override fun initTargetSpeed() {
        super.initTargetSpeed()
        // -1 marks an unset colour, so a colour that was already chosen is kept.
        if (colorLayer1Index == -1) colorLayer1Index = RandomUtils.randomElement(
            CarColors.instance.extendedBodyColors
        )
    }

    public override fun doDispose() {
        // Riders are children owned by the bike and are disposed with it unless already disposed.
        if (driver != null && !driver!!.isDisposed) driver!!.dispose()
        if (passenger != null && !passenger!!.isDisposed) passenger!!.dispose()
        super.doDispose()
    }

    protected override fun doTap(e: TouchEvent) {
        super.doTap(e)
        val vx = this.vx
        // Each tap cycles the target speed: slow, slow, fast
        targetVx = when (tapCount % 3) {
            0, 1 -> vx / 2
            2 -> 4 * vx
            else -> vx
        }

        tapCount++
    }

    fun setDriver(man: BaseMan) {
        // Setting the same figure again is ignored. Any other figure replaces and disposes the
        // previous driver, then sits at driverSitPoint.
        if (driver == man) return
        if (driver != null) driver!!.dispose()
        driver = man
        man.worldX = driverSitPoint.data[0]
        man.worldY = driverSitPoint.data[1]
        addChild(man)
    }

    fun setPassenger(man: BaseMan) {
        if (passenger == man) return
        if (passenger != null) passenger!!.dispose()
        passenger = man
        man.worldX = passengerSitPoint.data[0]
        man.worldY = passengerSitPoint.data[1]
        addChild(man)
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        // Only in state 0 does the bike steer its speed toward targetVx, bounded by minSpeed, and
        // advance.
        if (getState() == 0) {
            accelerateTowards(deltaTime.toFloat(), this.targetVx, this.minSpeed)
            moveForward(deltaTime.toFloat())
        }
    }
}
