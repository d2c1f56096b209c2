/*
 * Adds one GroundPart2 for each non-zero entry of signHeights, passing that entry as the second
 * argument, the same slot where Beacon passes its distance.
 */
package yo.nativeland.airport

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

/**
 * A row of ground parts representing signs
 */
class SignRow : LandscapePart() {

	companion object {
		private val signHeights = floatArrayOf(0f, 20f, 0f, 100f, 100f, 100f, 100f, 100f)
	}

	init {
		for (i in signHeights.indices) {
			val height = signHeights[i]
			// Zero entries skip their index, so sign1_mc and sign3_mc are never created.
			if (height == 0f) continue
			val part = GroundPart2("sign" + (i + 1) + "_mc", height)
			add(part)
		}
	}
}
