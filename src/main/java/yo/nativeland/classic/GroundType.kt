/*
 * Returns "snow" when the season id is "winter", otherwise "ground", including when the id is
 * null.
 */
package yo.nativeland.classic

import yo.lib.mp.gl.landscape.context.LandscapeContext

object GroundType {
    @JvmStatic
    fun getGroundType(model: LandscapeContext): String {
        return if ("winter" == model.momentEvent.getSeasonId()) "snow" else "ground"
    }
}
