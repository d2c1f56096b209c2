/*
 * Grandpa chases the pig across one level that is picked by weighted chance. He runs from an
 * off-viewport start toward an off-viewport x on the side given by his random direction, then
 * exits. doStart loads the pig and loops its run animation once loading finishes. doTick shows the
 * pig, copies grandpa's direction and position to it each frame, shifts it 200 units, and plays a
 * pig sound every 1 to 3 seconds. doFinish clears the pig's tracks.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.random.UniqueRandom
import rs.core.random.WeightedRandom
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.map.VillageLevel.LevelId

class GrandpaPigPursuit : GrandpaBase2("grandpa_pig_pursuit") {
    private var nextSoundTime = 0f
    private val random2 = UniqueRandom(2)
    override fun doStart() {
        super.doStart()
        villageArena.pig.loadAsync { skeleton: SkeletonActor -> playRunAnimation(skeleton) }
    }

    override fun doFinish() {
        super.doFinish()
        villageArena.pig.clearAllTracks()
    }

    override fun onEnterHook() {
        val offsets = arrayOf(
            0.5f to LevelId.BACKYARD,
            0.2f to LevelId.ABOVE_ROAD,
            0.2f to LevelId.BELOW_ROAD)
        // The backyard weighs 0.5 against 0.2 for each road level, so it is the most likely pick.
        val levelId: LevelId = WeightedRandom(*offsets).next() as LevelId
        arenaActor.level = levelId
        addCommand(SetModeCommand("run"))
        grandpa.walkSpeed = 10f
        actor.direction = AngleUtil.randomDirection()
        // Taking z from the chosen level's data puts grandpa on that level's walking line before
        // the run begins.
        actor.worldZ = arenaActor.levelData.offset
        actor.worldX = grandpa.getOffViewportWorldX()
        // The goal x is computed for the side derived from his random direction. The start x at
        // the line above uses the no-argument form.
        val x2 = grandpa.getOffViewportWorldX(AngleUtil.directionToSide(actor.direction))
        addCommand(GoCommand(x2))
        addCommand(ExitCommand())
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        if (elapsedSeconds > nextSoundTime) {
            // nextBelow(5) + 1 yields 1 to 5. For example, 0 gives "pig1.ogg" and 4 gives
            // "pig5.ogg".
            val soundIndex = random2.nextBelow(5) + 1
            arenaActor.sound.playVillageSound("pig" + soundIndex + ".ogg")
            // nextInt(1, 4) excludes 4, so the gap is 1, 2 or 3 seconds. A sound at 7.2 s
            // schedules the next one after 8.2, 9.2 or 10.2 s.
            nextSoundTime = elapsedSeconds + Random.Default.nextInt(1, 4)
        }
        villageArena.pig.isVisible = true
        villageArena.pig.direction = actor.direction
        villageArena.pig.worldPosition = actor.worldPosition
        // The pig runs 200 units ahead of grandpa
        if (direction2 == 2) {
            villageArena.pig.worldX = villageArena.pig.worldX + 200f
        } else {
            villageArena.pig.worldX = villageArena.pig.worldX - 200f
        }
    }

    private fun playRunAnimation(skeleton: SkeletonActor) {
        // Sets a looping "run" animation on track 0 of the pig's spine object, which is called
        // once the asynchronous load completes.
        villageArena.pig.spineObject.setAnimation(0, "run", true)
    }

    companion object
}
