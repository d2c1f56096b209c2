/*
 * Loads the shared New Year tree sprite asynchronously and wraps its "NewyearTreeSymbol" in a
 * NewyearTreeController kept in step with play state. The constructor's x becomes the part's
 * distance, which is then handed to the controller as its lightLevel. isReady waits for an active
 * monitor and, in strict mode, for a winter season; the monitor listener added on invalidate
 * triggers revalidation until load stops.
 */
package yo.lib.mp.gl.landscape.parts.newyearTree

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.AsyncSpritePart

class NewyearTreeLandscape(x: Float, path: String?, name: String?): AsyncSpritePart("landscape/share/newyearTree", path, name) {
    private var controller: NewyearTreeController? = null

    init {
        setDistance(x)
    }

    override fun doContextChange(delta: ContextDelta) {
        // Rebuilds the part when the day or the whole context changes.
        if (delta.allChanged || delta.dayChanged) {
            revalidate()
        }
    }

    override fun doPlay(playing: Boolean) {
        controller?.setGarlandPlaying(playing)
    }

    override fun onSpriteCreated() {
    }

    override fun onSpriteRemoved() {
        // The controller lives only as long as the sprite, and its subscriptions are dropped with
        // it.
        controller?.dispose()
        controller = null
    }

    override fun onLoadStop() {
        context.monitor.onChange.remove(contextListener)
        super.onLoadStop()
    }

    override fun onInvalidate() {
        super.onInvalidate()
        context.monitor.onChange.add(contextListener)
    }
    override fun buildSprite(spriteTree: SpriteTree): DisplayObjectContainer {
        val newyearTreeMc = spriteTree.findDisplayObject("NewyearTreeSymbol") as DisplayObjectContainer
        val controller = NewyearTreeController(landscapeView, newyearTreeMc)
        // The part's distance doubles as the controller's light level for its color lookups.
        controller.lightLevel = distance
        controller.setGarlandPlaying(isPlaying)
        this.controller = controller

        newyearTreeMc.scaleX = scale
        newyearTreeMc.scaleY = scale

        return newyearTreeMc
    }

    override fun isReady(): Boolean {
        if (CoreConfig.strictMode) {
            val intervalName = context.momentEvent.getSeasonId()
            if (intervalName != "winter") return false
        }
        val holder = context.monitor
        if (!holder.isActive()) {
            return false
        }
        return true
    }

    private val contextListener = ObjectEventListener<Any?> {
        revalidate()
    }
}
