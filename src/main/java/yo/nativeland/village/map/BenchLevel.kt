/*
 * Defines the bench level. It is a VillageLevel with the BENCH id whose obstacles are three arena
 * targets on this level. Its enter and exit animations are the bench_to_backyard and bench_to_tree
 * walks, and the end of its walk span is fixed at 400 after the base init.
 */
package yo.nativeland.village.map

import yo.lib.mp.gl.landscape.arena.ArenaLevel.AnimSpec
import yo.lib.mp.gl.landscape.arena.ArenaPart
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.ArenaTarget.TargetSlot

class BenchLevel(position: Float) : VillageLevel(VillageLevel.LevelId.BENCH, position) {
    private val backyardTransition = AnimSpec("walk/transition/bench_to_backyard", true)
    private val treeTransition = AnimSpec("walk/transition/bench_to_tree", false)

    init {
        // Each target gets this level's id and one slot; only the second target is moved 90 along
        // x.
        obstacles =
            arrayOf(
                ArenaTarget(45).apply {
                    level = levelId
                    nodes = (
                        arrayOf(
                            TargetSlot(3, 1)
                        )
                    )
                },
                ArenaTarget(9).apply {
                    level = levelId
                    xOffset = 90f
                    nodes = (
                        arrayOf(
                            TargetSlot(4, 1)
                        )
                    )
                },
                ArenaTarget(2).apply {
                    level = levelId
                    nodes = (
                        arrayOf(
                            TargetSlot(3, 2)
                        )
                    )
                }
            )
    }

    override val enterAnim: AnimSpec get() = backyardTransition
    override val exitAnim: AnimSpec get() = treeTransition

    override fun init(landscape: ArenaPart) {
        super.init(landscape)
        // Runs after super.init, keeps the current walk start and changes only the end.
        walkRange.set(walkRange.start, 400f)
    }

    companion object {

    }
}
