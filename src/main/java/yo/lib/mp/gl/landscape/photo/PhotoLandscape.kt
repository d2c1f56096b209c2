package yo.lib.mp.gl.landscape.photo

import yo.lib.mp.gl.landscape.core.Landscape

/**
 * A landscape made of a photo: one PhotoLandscapeView for the default view of the manifest that
 * its info holds. url is the landscape's id.
 */
class PhotoLandscape(val url: String) : Landscape() {
    /**
     * True once the info holds the manifest, which the views are built from.
     */
    val isLoaded: Boolean
        get() = info?.hasManifest == true

    override fun doInit() {
        check(isLoaded) { "Manifest is not loaded yet, url=$url" }
        setView(PhotoLandscapeView(this, requireInfo().manifest.defaultView))
    }

    override fun toString(): String = "PhotoLandscape, url=$url"
}
