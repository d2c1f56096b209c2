/*
 * Runs a GLSurfaceView inside a live wallpaper engine. Each GlEngine creates a GlView in onCreate
 * whose getHolder returns the engine's surface holder, so GL output goes to the wallpaper surface.
 * Subclasses configure the view through the protected setters, and setRenderer must run before
 * visibility changes pause or resume it. onDestroy detaches the view, after which isGlThreadAlive
 * is false.
 */
package rs.lib.gl

import android.content.Context
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

abstract class GlWallpaperService : WallpaperService() {
    abstract inner class GlEngine : WallpaperService.Engine() {
        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            glSurfaceView = GlView(this@GlWallpaperService)
        }

        override fun onDestroy() {
            super.onDestroy()
            glSurfaceView.detach()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // Until setRenderer has run, visibility changes reach neither the view nor onGlResume
            // or onGlPause.
            if (rendererSet) {
                if (visible) {
                    glSurfaceView.onResume()
                    onGlResume()
                } else {
                    glSurfaceView.onPause()
                    onGlPause()
                }
            }
        }

        protected open fun onGlResume() {
        }

        protected open fun onGlPause() {
        }

        /**
         * GLSurfaceView requires this before setRenderer.
         */
        protected fun setEGLContextClientVersion(version: Int) {
            glSurfaceView.setEGLContextClientVersion(version)
        }

        protected fun setPreserveEGLContextOnPause(preserve: Boolean) {
            glSurfaceView.setPreserveEGLContextOnPause(preserve)
        }

        protected fun setRenderer(renderer: GLSurfaceView.Renderer?) {
            glSurfaceView.setRenderer(renderer)
            // Set after the call, so a throwing setRenderer leaves it false.
            rendererSet = true
        }

        lateinit var glSurfaceView: GlView
        private var rendererSet = false

        inner class GlView(context: Context) : GlSurfaceView(context) {

            // the view draws into the wallpaper engine's surface
            override fun getHolder(): SurfaceHolder {
                return surfaceHolder
            }

            private var detached = false

            fun detach() {
                // Runs GLSurfaceView's detach handling directly, which stops its GL thread.
                super.onDetachedFromWindow()
                detached = true
            }

            /** setRenderer starts the view's GL thread. */
            fun isGlThreadStarted(): Boolean = rendererSet

            /** Started and not yet stopped by detach. */
            fun isGlThreadAlive(): Boolean = rendererSet && !detached
        }
    }
}
