/*
 * Script for the mother stork. She flies in and settles at motherPosition, then on her think step
 * plays zero to seven random idle animations before flying out and disappearing. Her entry and
 * exit points use leftPoint and rightPoint scaled by 0.8 and mirrored by the sign of her
 * direction.
 */
package yo.nativeland.village.stork

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.util.StringUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import yo.nativeland.village.commands.GoneCommand

internal class StorkMother(private val host: StorksPart) : StorkActor() {
    private val nest: ChicksStork get() = host.nest

    override fun onThinkStep() {
        val count = Random.nextInt(8)
        for (i in 0 until count) {
            addPlayAnimation(idleSounds[Random.nextInt(idleSounds.size)])
        }
        addPlayAnimation("mother/before_fly_out")
        addCommand(NestAnimation(nest, "fly_out"))
        enqueueCallback { placeMotherFlying(this, it) }
        val flyLoop = FlyLoop()
        flyLoop.exitX = arenaActor.getOffViewportWorldX(1)
        addCommand(flyLoop)

        addCommand(GoneCommand())
    }

    override fun onEnterHook() {
        val stork = this.actor as FatherStork
        this.actor.name = "mother"
        stork.prepareSpawn()
        this.actor.direction = 1
        this.actor.worldPosition = motherPosition.copy()
        this.actor.worldPositionXY = this.actor.worldPositionXY.add(leftPoint.scale(0.8f).multiply(Point2(AngleUtil.directionSign(stork.direction) * 1.0f, 1.0f)))
        val offViewportWorldX = arenaActor.getOffViewportWorldX(2)
        // Pushes the start forward by whole steps of 162.5 until it is past
        // getOffViewportWorldX(2). For example, starting 200 short gives i = 2 and ends 125 past
        // it, and FlyLoop(i) then runs that many loops.
        val i = ((offViewportWorldX - this.actor.worldX) / 162.5f).toInt() + 1
        this.actor.worldX += i * 162.5f
        addCommand(FlyLoop(i))
        enqueueCallback { placeMother(this, it) }
        addCommand(NestAnimation(nest, "fly_in"))
        addPlayAnimation("mother/after_fly_in")
    }

    companion object {
        private val idleSounds = StringUtil.createIndexedNames("mother/idle_", 4, 1)
        /**
         * The nest position with index 0 set to 70, index 1 lowered by 35 and index 2 raised by 1.
         */
        val motherPosition = ChicksStork.nestPosition.copy().apply {
            data[0] = 70f
            data[1] -= 35f
            data[2] += 1f
        }


        /**
         * Snaps her from the flight path back onto the nest spot before the nest's fly_in
         * animation plays.
         */
        private fun placeMother(mother: StorkMother, script: Script) {
            mother.actor.worldPosition = motherPosition.copy()
        }

        private fun placeMotherFlying(mother: StorkMother, script: Script) {
            mother.actor.worldPosition = motherPosition.copy()
            val actor = mother.actor
            actor.worldPositionXY = actor.worldPositionXY.add(rightPoint.scale(0.8f).multiply(Point2(AngleUtil.directionSign(mother.stork.direction) * 1.0f, 1.0f)))
        }
    }
}
