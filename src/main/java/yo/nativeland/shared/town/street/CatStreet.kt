/*
 * Spawns cats at random intervals on a randomly picked pedestrian street. Each cat's speed, size
 * and walk speed derive from the street life's scale, and its depth is drawn uniformly between the
 * street's z bounds. A CatBrowseScript keeps the cat between the street's x bounds widened by the
 * cat's width. When the script finishes without being cancelled, the cat is removed from its
 * parent and disposed.
 */
package yo.nativeland.shared.town.street

import kotlin.random.Random
import rs.core.DirectionUtil
import rs.core.FloatRange
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayUtils
import yo.nativeland.shared.town.cat.Cat
import yo.nativeland.shared.town.cat.CatBrowseScript
import yo.nativeland.shared.town.man.ManFactory

class CatStreet(streetLife: StreetLife) : AbstractStreetActivity(streetLife) {
    init {
        intervalRange = wideRange
    }

    override fun getSpawnCount(): Int {
        // One draw decides the count: r below 0.3 gives 1, below 0.05 gives 2, below 0.0001 gives
        // 3, so r = 0.04 yields 2 and r = 0.5 yields 0.
        val r = Random.nextDouble()
        var v = if (r < 0.3) 1 else 0
        if (r < 0.05) v++
        if (r < 0.0001) v++
        return if (wideRange === tightRange) 6 else v
    }

    override fun doSpawn(forward: Boolean) {
        val streetLife = this.streetLife

        val man = ManFactory.create(streetLife.creatureContext, "cat") as Cat
        // Everything is half the street scale, e.g. a street scale of 2 gives speed 1, scaleFactor
        // 20, size 0.04 and walkSpeed 0.0002.
        val scale = streetLife.scale * 0.5f
        man.speed = scale
        man.scaleFactor = 20f / scale
        val size = 0.04f * scale
        man.pinnedX = size
        man.size = size
        man.walkSpeed = scale * 0.0002f
        man.randomizeColor()

        val indices = streetLife.manStreetIndices
        // Draws an index from 0 to size - 1 into manStreetIndices, so that list must not be empty.
        val street = streetLife.streets[indices[(Random.nextDouble() * indices.size).toInt()]] as StreetBase
        man.direction = 2

        val body = man.body
        body.selectArmature("Profile")
        man.worldZ = (street.z1 + (street.z2 - street.z1) * Random.nextDouble()).toFloat()

        val point = Point2()
        DisplayUtils.getSize(body.display, point)
        // Width and height must be set before the script bounds below, since minX and maxX
        // subtract and add the width.
        man.width = point.data[0] * man.scale
        man.height = point.data[1] * man.scale

        val script = CatBrowseScript(man)
        script.minX = street.x1 - man.width
        script.maxX = street.x2 + man.width
        // A forward spawn starts just outside one street end, turning around when it starts at
        // maxX; otherwise the cat appears at a random x inside the street.
        if (forward) {
            man.worldX = script.minX
            if (Random.nextDouble() < 0.5) {
                man.worldX = script.maxX
                man.direction = DirectionUtil.flip(man.direction)
            }
        } else {
            man.worldX = (street.x1 + (street.x2 - street.x1) * Random.nextDouble()).toFloat()
            if (Random.nextDouble() < 0.5) {
                man.direction = 1
            }
        }

        // Remove the cat once its script ends on its own
        script.onFinishCallback = {
            if (!it.isCancelled) {
                // The parent check keeps an actor that was already detached from being removed
                // twice, while dispose still runs.
                if (streetLife.checkActorParent(man)) streetLife.removeActor(man)
                man.dispose()
            }
        }
        streetLife.addActor(man)
        man.runScript(script)
    }

    companion object {
        private val tightRange = FloatRange(5000f, 5000f)
        private val wideRange = FloatRange(5000f, 240000f)
    }
}
