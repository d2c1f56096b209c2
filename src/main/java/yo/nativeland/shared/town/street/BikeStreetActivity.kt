/*
 * Spawns cyclists on a random street when the hour is above 7 and below 24 and the season is not
 * winter. Each spawn builds a gentleman or a boy, attaches a Bike to the sprite tree's BikeSymbol
 * container, and runs a BikeRide that stops one body width past the far edge of the zone.
 */
package yo.nativeland.shared.town.street

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.nativeland.shared.town.bike.Bike
import yo.nativeland.shared.town.bike.BikeRide
import yo.nativeland.shared.town.man.BoyCreature
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManFactory

class BikeStreetActivity(streetLife: StreetLife) : AbstractStreetActivity(streetLife) {
    init {
        intervalRange = bikeIntervalRange
    }

    override fun canSpawn(): Boolean {
        val h = streetLife.landscapeContext.time.getHoursOfDay()
        val season = streetLife.landscapeContext.momentEvent.getSeasonId()
        return h > 7 && h < 24 && season != "winter"
    }

    override fun getSpawnCount(): Int {
        val r = Random.nextDouble()
        // About one start in ten places a rider at once.
        return if (r < .1) 1 else 0
    }

    override fun doSpawn(isStartup: Boolean) {
        val r = Random.nextDouble()
        var kind = "gentleman"
        // Roughly 40% of riders are boys and 60% are gentlemen.
        if (r < .4) {
            kind = "boy"
        }
        val man = ManFactory.create(streetLife.creatureContext, kind) as BaseMan
        man.baseScale = streetLife.scale * .35f
        man.bellEnabled = false
        if (man is BoyCreature) {
            man.sizeOverride = RandomUtils.nextFloat(5f, 20f)
        }
        man.initialize()
        val bikePos = streetLife.actorsSpriteTree.findDisplayObject("BikeSymbol")
        val bikePoint = bikePos as DisplayObjectContainer
        val bike = Bike(streetLife.actorsSpriteTree, streetLife.view, man, bikePoint)
        bike.attach()

        val controller = streetLife.menController
        val zone = controller.randomStreet()



        man.direction = if (Random.nextDouble() < .5) 2 else 1
        val script = BikeRide(man, bike)
        // Direction 2 ends at x2 + width, and a timed spawn starts it at x1 - width, so the rider
        // enters from outside the zone. Direction 1 mirrors this. Initial spawns start anywhere in
        // the zone.
        script.stopX = if (man.direction == 2) zone.x2 + man.width else zone.x1 - man.width
        man.worldZ = zone.randomZ()
        if (isStartup) {
            man.worldX = if (man.direction == 2) zone.x1 - man.width else zone.x2 + man.width
        } else {
            man.worldX = zone.randomX()
        }
        // Example: a draw of 200 with baseScale 0.35 and scale 1 gives 200 * 0.35 / 1000 = 0.07.
        val speed = RandomUtils.nextFloat(140f, 300f) * man.baseScale / 1000 * man.scale
        bike.setSpeed(speed)
        streetLife.addActor(man)
        man.runScript(script)
    }


    companion object {
        private val bikeIntervalRange = FloatRange(5000f, 2 * 60 * 1000f)
    }
}
