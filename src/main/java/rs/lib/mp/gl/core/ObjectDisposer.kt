package rs.lib.mp.gl.core

import rs.core.AppContext
import rs.lib.mp.pixi.StageRenderer

/**
 * The GL objects a renderer shares between its display objects: shaders loaded from the assets,
 * one per path and macro set, counted by their users and deleted when the last one releases them.
 */
class ObjectDisposer {
    private class Entry(val shader: Shader2) {
        var users = 0
    }

    private val shaders = HashMap<Pair<String, Set<String>>, Entry>()

    fun loadShader(renderer: StageRenderer, path: String, macros: Set<String>): Shader2 {
        val entry = shaders.getOrPut(Pair(path, HashSet(macros))) {
            val source = AppContext.getContext().assets.open(path).use { it.readBytes().decodeToString() }
            Entry(Shader2(path, macros, source))
        }
        entry.users++
        return entry.shader
    }

    fun createShader(renderer: StageRenderer, path: String): Shader2 = loadShader(renderer, path, emptySet())

    /** [now] deletes the program even while others still use it. */
    fun releaseShader(shader: Shader2?, now: Boolean = false) {
        if (shader == null) return
        val key = Pair(shader.path, HashSet(shader.macros))
        val entry = shaders[key] ?: return
        entry.users--
        if (entry.users <= 0 || now) {
            shaders.remove(key)
            shader.dispose()
        }
    }

    /** The GL context is gone: the programs are compiled again on their next use. */
    fun reset() {
        for (entry in shaders.values) entry.shader.reset()
    }

    fun dispose() {
        for (entry in shaders.values) entry.shader.dispose()
        shaders.clear()
    }
}
