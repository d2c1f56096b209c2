/*
 * Puts a sheep flock of random size on a pasture polygon, except in winter, when no flock is
 * created. doInit first builds the perspective projector. It then picks one of two outlines, wraps
 * it in a SheepArea and populates a SheepFlock. The flock's factory makes each sheep from the
 * SheepShape bitmap and gives it the same projector. started records whether the flock exists, so
 * dispose can skip it when it does not.
 */
package yo.nativeland.valley

import rs.core.random.RandomUtils
import rs.lib.mp.geom.Polygon
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.gl.effect.sheep.Sheep
import yo.lib.gl.effect.sheep.SheepArea
import yo.lib.gl.effect.sheep.SheepFlock
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.random.Random

class SheepMeadow: LandscapePart("sheep") {
    private lateinit var flock: SheepFlock
    private lateinit var actorProjector: Projection2

    override fun onDispose() {
        // flock is lateinit and is only set once doInit gets past the winter check. started guards
        // the dispose call.
        if (this.started) {
            flock.dispose()
        }
    }

    /**
     * Both doInit and SheepFactory read actorProjector, so doInit sets it first.
     */
    private fun initProjector() {
        val castTo = this.scale
        val f = Projection2()
        this.actorProjector = f
        // Every projector value scales with the part; at scale 1 the fixed scale is 400 and the
        // perspective values are 428, 600, 470 and 400.
        val s = 400f * castTo
        f.setPerspective(428f * castTo, 600f * castTo, 470f * castTo, s)
        f.setFixedScale(s)
        f.setScaleEnabled(false)
    }

    override fun doInit() {
        initProjector()
        // winter: return immediately
        if (this.context.momentEvent.getSeasonId() == "winter") {
            return
        }

        // mark started
        this.started = true

        // choose outline
        var outline = pastureOutline
        // About one meadow in five uses the three-point outline instead of the five-point one.
        if (Random.nextDouble() < 0.2) {
            outline = alternatePastureOutline
        }
        val pasture = Polygon(outline)

        // area
        val area = SheepArea()
        area.setOutline(pasture)

        // flock
        this.flock = SheepFlock(this.container, area)

        // set factory + projector + scale
        this.flock.setActorFactory(SheepFactory())
        this.flock.projector = this.actorProjector
        this.flock.vectorScale = this.scale

        // random population
        val population = RandomUtils.randomIntIn(15, 25)
        this.flock.populate(population)
    }

    companion object {
        private val pastureOutline = doubleArrayOf(779.2, 470.20000000000005, 730.5, 494.65, 598.7, 475.20000000000005, 712.7, 444.70000000000005, 769.7, 435.20000000000005)
        private val alternatePastureOutline = doubleArrayOf(792.0, 419.5, 596.9, 468.25, 473.75, 432.0)
    }

    private inner class SheepFactory: SheepFlock.ActorFactory {
        override fun create(): Sheep? {
            // Each sheep reuses the single SheepShape child, which is switched to source index 2
            // on every call.
            val shape = container.getChildByName("SheepShape") as TextureBitmap
            shape.setSourceIndex(2)
            val sheep = Sheep(flock, view, shape)
            sheep.scale = 1f
            sheep.projector = actorProjector
            return sheep
        }
    }

    /**
     * Although it is declared after the other members, it is still set to false when the object is
     * built, before doInit runs.
     */
    private var started = false
}
