/*
 * Maps string ids to builder functions in insertion order; registering an existing id replaces its
 * builder, and getBuilder returns null for an unknown id.
 */
package yo.lib.mp.gl.landscape.core

import rs.core.event.FunctionSignal

class LandscapeBuilderRegistry {
    companion object {
        private val defaultId = "photo"
    }

    private val changeEvent = FunctionSignal<Unit>()
    private val builders = LinkedHashMap<String, () -> Any?>()

    fun getBuilder(id: String) = builders[id]

    fun registerBuilder(id: String, builder: () -> Any?) {
        builders[id] = builder
    }
}
