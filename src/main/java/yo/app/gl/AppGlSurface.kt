package yo.app.gl

import yo.app.AndroidWindow
import yo.lib.gl.GlScreenGlSurface

class AppGlSurface(app: AndroidWindow) : GlScreenGlSurface(app.context) {

    /**
     * Nothing extra to set up when the GL surface is created.
     */
    override fun doGlSurfaceCreated() {
    }
}
