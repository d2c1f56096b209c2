/*
 * Defines the adult stork actor, which StorksPart uses for both parents, drawn from stork.skel in
 * the shared storks atlas at quarter scale. Once loaded it makes itself visible and tags five
 * fly_in frames and four fly_out frames with snd events.
 */
package yo.nativeland.village.stork

import rs.core.util.StringUtil
import rs.lib.mp.spine.SpineAnimationData
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaLandscape

class FatherStork(arena: ArenaLandscape) : ArenaActor(arena) {

    init {
        name = "father"
        isInteractive = false
        atlasFolder = "storks"
        skeletonName = "storks"
        setAtlasPages(arrayOf("stork.skel"))
        flipState = 2
        scale = 0.25f

    }

    protected override fun doLoaded() {
        isVisible = true
        val data: SpineAnimationData = spineObject.stateData
        data.addEvent("fly_in", 0, "snd")
        data.addEvent("fly_in", 15, "snd")
        data.addEvent("fly_in", 31, "snd")
        data.addEvent("fly_in", 43, "snd")
        data.addEvent("fly_in", 54, "snd")
        data.addEvent("fly_out", 43, "snd")
        data.addEvent("fly_out", 62, "snd")
        data.addEvent("fly_out", 76, "snd")
        data.addEvent("fly_out", 88, "snd")
    }

    companion object {
        val idleNames = StringUtil.getStringsRange("idle_", 4, 1)
    }
}
