/*
 * Spawns a carriage on a random street when the hour is above 8.5 and below 20 and the season is
 * not winter. Each spawn builds a riding woman who can't be dragged or tapped and places her on
 * the street. A Carriage is then set beside her with her scale, direction, speed and depth, and
 * she is walked by StreetCreatureWalker. The carriage is disposed through a listener on her
 * onDisposed signal.
 */
package yo.nativeland.shared.town.street

import kotlin.math.abs
import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import yo.nativeland.shared.town.carriage.Carriage
import yo.nativeland.shared.town.creature.StreetCreatureWalker
import yo.nativeland.shared.town.man.WomanAppearance

class CarriageStreetActivity(streetLife: StreetLife) : AbstractStreetActivity(streetLife) {
    init {
        this.intervalRange = intervalRange2
    }

    override fun canSpawn(): Boolean {
        val h = streetLife.landscapeContext.time.getHoursOfDay()
        val season = streetLife.landscapeContext.momentEvent.getSeasonId()
        return h > 8.5 && h < 20 && season != "winter"
    }

    override fun getSpawnCount(): Int {
        val r = Random.nextDouble()
        return if (r < .1) 1 else 0
    }

    public override fun doSpawn(isStartup: Boolean) {
        val ownerScale = streetLife.scale * .35f
        val controller = streetLife.menController
        val man = controller.manFactory.createMan("woman")
        man.isRiding = true
        man.dragEnabled = false
        man.bellEnabled = false
        man.tappable = false
        man.animated = false
        man.isInteractive = false
        (man.bodyAccess as WomanAppearance).umbrellaColor = 2
        man.initialize()
        val zone = controller.randomStreet()
        // Timed spawns (isStartup true) take the street entry location. Initial spawns take a
        // random location.
        val slot = if (isStartup) {
            controller.randomiseStreetEntrance(zone)
        } else {
            controller.randomiseExit(zone)
        }
        man.placeAt(slot)
        val carriage = Carriage(streetLife)
        carriage.updateColorTransform()
        man.onDisposed.addListener(CarriageDisposeListener(carriage))
        carriage.scale = man.computeScale()
        carriage.direction = man.direction
        man.updateVx()
        // The carriage speed is the rider's horizontal speed without its sign, and its facing
        // comes from direction.
        carriage.vx = abs(man.vx.toDouble()).toFloat()
        carriage.worldY = man.worldY
        carriage.worldZ = man.worldZ
        // Example: with streetLife.scale 1 and scaleX 1, the carriage sits 68 * 0.35 = 23.8 higher
        // in world x than the woman.
        val x = 68 * ownerScale * carriage.scaleX
        val deltaX = x
        carriage.worldX = man.worldX + x
        streetLife.addActor(carriage)
        if (isStartup) {
            // Both are shifted by the same amount, so their spacing is kept.
            val deltaX = deltaX + carriage.width / 2 * AngleUtil.directionSign(man.direction)
            man.worldX -= deltaX
            carriage.worldX -= deltaX
        }
        carriage.start()
        val script = StreetCreatureWalker(man, zone)
        man.toDisposeOnExit = true
        man.runScript(script)
    }

    companion object {
        private val intervalRange2 = FloatRange(5000f, 5 * 60 * 1000f)
    }
    class CarriageDisposeListener(private val carriage: Carriage) : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // The check prevents a second dispose when the carriage was already disposed.
            if (!carriage.isDisposed) carriage.dispose()
        }
    }

}
