/*
 * Texture manager that logs BitmapManager statistics during frames.
 */
package rs.lib.mp.android.pixi

import rs.core.CoreConfig
import rs.core.App
import rs.core.logMessage
import rs.lib.android.bitmap.BitmapManager
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.StageRenderer

class BitmapTextureManager(renderer: StageRenderer) : MpTextureManager(renderer) {
	companion object {
		/**
		 * Kept in the companion object, so all instances share the count. It advances only while
		 * both debug flags are on, giving logs at counts 0, 200, 400.
		 */
		private var frameCounter = 0

		private fun logStats() {
			logMessage("""
    BitmapManager...
    ${BitmapManager.describe()}
    """.trimIndent())
		}
	}

	// logs the bitmap statistics every 200 calls while debug logging is on
	override fun onFrame() {
		if(CoreConfig.debug && BitmapManager.debugLogging) {
			if (frameCounter % 200 == 0) {
				// The log is posted to the app thread controller, not written inline.
				App.threadController().post { logStats() }
			}
			frameCounter++
		}
	}
}
