package yo.lib.mp.gl.landscape.photo

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * A landscape made of a photo: its views (the manifest's default view, and its night view while
 * the sun is low) are built, preloaded and switched by viewsController. url is the landscape's id.
 */
class PhotoLandscape(val url: String) : Landscape() {
    val viewsController = NightViewFader()

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            viewsController.contextChange(value.delta as ContextDelta)
        }
    }

    /**
     * True once the info holds the manifest, which the views are built from.
     */
    val isLoaded: Boolean
        get() = info?.hasManifest == true

    override fun doInit() {
        check(isLoaded) { "Manifest is not loaded yet, url=$url" }
        viewsController.landscape = this
        viewsController.initialize()
    }

    override fun addPreloadTasks(parent: CompositeTask) {
        viewsController.preloadViews(parent)
    }

    override fun onAttached() {
        viewsController.attach()
        getContext().changeEvent.addListener(contextListener)
    }

    override fun onDetached() {
        getContext().changeEvent.removeListener(contextListener)
        viewsController.detach()
    }

    override fun doDispose() {
        super.doDispose()
        viewsController.dispose()
    }

    override fun toString(): String = "PhotoLandscape, url=$url"
}
