/*
 * Root landscape part: on construction it adds a container named "root" to the landscape. On
 * attach and detach it sets active and ready together before running the subclass hooks.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObjectContainer

class LandscapeRootLayer(landscape: Landscape) : LandscapePart() {
    init {
        this.landscape = landscape
        val root = DisplayObjectContainer()
        landscape.addChild(root)
        root.name = "root"
        this.root = root
    }

    override fun attach() {
        isActive = true
        isReady = true
        doAttach()
    }

    override fun detach() {
        isActive = false
        isReady = false
        doDetach()
    }

    override fun dispose() {
        // The loop ends only if each child's dispose removes it from children.
        while (children.size != 0) (children[0] as LandscapePart).dispose()
        children = ArrayList()
    }
}
