/*
 * Gives the app a GL surface with an empty surface-created hook.
 */
package yo.app.gl

import yo.app.AndroidWindow
import yo.lib.gl.GlScreenGlSurface

class AppGlSurface(app: AndroidWindow) : GlScreenGlSurface(app.context0) {

    override fun doGlSurfaceCreated() {
    }
}
