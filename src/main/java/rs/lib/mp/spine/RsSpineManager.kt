package rs.lib.mp.spine

import rs.lib.mp.NativeHolder
import rs.lib.mp.pixi.StageRenderer

/**
 * The native Spine atlases of one renderer, one per atlas name, shared by the skeletons that
 * [SpineLoadTask] loads from it; [dispose] releases them.
 */
class RsSpineManager(val renderer: StageRenderer) {
    private val atlases = HashMap<String, Long>()

    fun getAtlasHandle(atlasName: String): Long =
        atlases.getOrPut(atlasName) { NativeHolder.getNative().getSpineApi().createSpineManager(atlasName) }

    fun dispose() {
        atlases.values.forEach { NativeHolder.getNative().getSpineApi().destroySpineManager(it) }
        atlases.clear()
    }
}
