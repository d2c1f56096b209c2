package yo.lib.mp.gl.landscape.core

import rs.core.task.CompositeTask
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Base for tasks that load a landscape into the given context.
 */
open abstract class LandscapeTask(context: LandscapeContext, landscapeId: String) : CompositeTask() {
    /**
     * lateinit: reading it before a subclass assigns it throws.
     */
    lateinit var landscape: Landscape

    /** False while no landscape was made: a load that failed before it (its manifest not found). */
    val hasLandscape: Boolean get() = this::landscape.isInitialized

    @JvmField
    protected var landscapeContext: LandscapeContext = context

    /**
     * Mutable so a missing id can be replaced by the default one.
     */
    @JvmField
    var landscapeId: String = landscapeId
}
