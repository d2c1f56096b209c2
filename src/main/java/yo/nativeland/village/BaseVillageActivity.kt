package yo.nativeland.village

import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor

abstract class BaseVillageActivity : ArenaTarget {
    constructor() : super()

    constructor(f: Float, levelId: ArenaLevel.LevelId) : super(f, levelId)

    fun isFinished(): Boolean {
        return checkFinished()
    }

    fun buildScript(arenaActor: SkeletonActor): Script {
        return createScript()
    }

    /**
     * By default an activity counts as finished at once; subclasses override this to last longer.
     */
    protected open fun checkFinished(): Boolean {
        return true
    }

    protected abstract fun createScript(): Script
}
