/*
 * Hosts an OpenGL ES 2 view that renders continuously through an AndroidPixiRenderer whose stage
 * factory builds a YoStage. When the renderer initializes, its onInit sets surfaceCreated and
 * fires onSurfaceCreated. Calling dispose detaches that listener and stops the renderer.
 */
package yo.skyeraser

import android.content.Context
import android.opengl.GLSurfaceView
import rs.core.event.UnitSignal
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.StageRenderer
import yo.lib.mp.gl.core.YoStage

class PhotoGlSurfaceView : GLSurfaceView {
	var onSurfaceCreated = UnitSignal()
	var surfaceCreated = false
	lateinit var renderer: AndroidPixiRenderer
	private var paused = false
	/**
	 * Kept as one lambda instance so dispose removes exactly the listener the constructor added.
	 */
	private val onSurfaceCreatedCallback: () -> Unit = { surfaceCreatedListener() }

	constructor(context: Context) : super(context) {
		setEGLContextClientVersion(2)

		renderer = AndroidPixiRenderer("skyeraser", this, RendererFactory())
		renderer.onInit.add(onSurfaceCreatedCallback)
		setRenderer(renderer)
		renderMode = RENDERMODE_CONTINUOUSLY
	}

	 private fun surfaceCreatedListener() {
		surfaceCreated = true
		onSurfaceCreated.fire()
	}

	fun dispose() {
		renderer.onInit.remove(onSurfaceCreatedCallback)
		renderer.stop()
	}

	override fun onPause() {
		paused = true
		super.onPause()
	}

	 override fun onResume() {
		if (paused) paused = false
		super.onResume()
	}
	private class RendererFactory : PixiStage.StageFactory {
		override fun create (renderer: StageRenderer): PixiStage {
			return YoStage(renderer)
		}
	}

}
