package yo.nativeland.village.cat

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.time.TimeUtil
import rs.core.util.StringUtil
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.MilkBowl

class CatDrinkMilk : CatBase("CatDrinkMilk") {
    private val milkCapacity = 10

    private val milkState: MilkBowl
        get() = villageArena.milkBowl

    override fun onEnterHook() {
        // Only one cat may use the bowl at a time. A second start fails the check, and onFinish
        // releases the bowl.
        check(!milkState.isActive)
        milkState.isActive = true
        // Places the cat at arena point 2's second coordinate plus the drink offset. onFinish
        // applies the same placement.
        this.actor.worldZ = arenaPoints.getPoint(2).position.toArray()[1] + MilkBowl.drinkOffsetZ()
        this.spineObject.state.setEmptyAnimations(0f)
        // With an empty bowl, the cat plays start, end and a look, then returns. The next think
        // step queues FinishCommand because hasMilk is still false.
        if (!milkState.getHasMilk()) {
            addPlayAnimation("scene/drink_milk/start")
            addPlayAnimation("scene/drink_milk/end")
            addPlayAnimation(if (Random.nextFloat() < 0.5f) "walk/tracks/look_face" else "walk/tracks/look_around")
            return
        }
        addPlayAnimation("scene/drink_milk/start")
    }

    override fun onThinkStep() {
        if (!milkState.getHasMilk()) {
            addCommand(FinishCommand())
        } else if (milkState.getFillLevel() <= 0f) {
            addPlayAnimation("scene/drink_milk/end")
            addCommand(FinishCommand())
        } else {
            val milkAnims = drinkMilkAnims
            val radInt = Random.nextInt(milkAnims.size)
            // Loop index 1 plays without draining the bowl.
            addCommand(DrinkMilkCommand(milkAnims[radInt], radInt != 1))
        }
    }

    override fun doFinish() {
        super.doFinish()
        actor.worldZ = arenaPoints.getPoint(2).position.toArray()[1] + MilkBowl.drinkOffsetZ()
        villageArena.milkBowl.isActive = false
        cat.lastMilkTime = TimeUtil.now()
    }

    // Inner classes
    inner class DrinkMilkCommand(name: String, private val consumesMilk: Boolean) : PlayAnimationCommand(name) {
        override fun update2(dt: Float) {
            super.update2(dt)
            if (consumesMilk) {
                val entry = checkNotNull(state2.arenaActor.trackEntries[0])
                // One full play of a draining loop removes 1/milkCapacity. With capacity 10, a
                // bowl at 1.0 empties after ten loops. fillLevel can go below 0; onThinkStep
                // treats <= 0 as empty.
                val deltaFill = dt * CoreConfig.speedFactor() / entry.trackDuration / milkCapacity
                val milkState = this@CatDrinkMilk.villageArena.milkBowl
                val fillLevel = milkState.fillLevel - deltaFill
                milkState.fillLevel = fillLevel
            }
        }
    }

    companion object {
        private val drinkMilkAnims = StringUtil.makeNumbered("scene/drink_milk/loop", 3, 1)
    }
}
