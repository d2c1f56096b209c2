/*
 * A landscape with no ground art whose horizon is the bottom edge of the view. Initialization
 * installs a SkyUpdater as its view, and defineLandscape builds a minimal info and manifest named
 * "Sky" before initializing itself with the given context.
 */
package yo.lib.mp.gl.landscape.nativeland.sky

import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.MpColors
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class SkyLandscape : Landscape() {

    override fun getHorizonY(): Int {
        // The horizon is the full last view height, so the sky reaches the bottom of the view.
        return getLastViewHeight()
    }

    override fun doInit() {
        if (getContext().pageCount == 4) renderQueue.updateFromMpColors(MpColors(0xFF3069C0.toInt(), 0xFF548ECE.toInt(), 0xFF88B8DF.toInt()))
        setView(SkyUpdater(this))
    }

    override fun toString(): String {
        return "SkyLandscape"
    }

    fun defineLandscape(context: LandscapeContext) {
        val info = LandscapeInfo("com.yowindow.sky")
        val manifest = LandscapeManifest()
        manifest.name = "Sky"
        info.setManifest(manifest)
        val landscape = this
        landscape.name = "SkyLandscape"
        // The info is passed to initialize first and only stored in the info field afterwards.
        landscape.initialize(context, info)
        landscape.info = info
    }

    companion object
}
