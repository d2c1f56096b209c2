/*
 * Builds the mountain backdrop from two GroundPart2 layers at heights 8000 and 15000, named
 * mountain1 and mountain2, both with winter enabled.
 */
package yo.nativeland.americana

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class MountainsPart : LandscapePart("mountains") {
	companion object {
		private val heights = floatArrayOf(8000f, 15000f)
	}

	init {
		for (i in heights.indices) {
			val part = GroundPart2("mountain" + (i + 1), heights[i])
			part.useWinter = true
			add(part)
		}
	}
}
