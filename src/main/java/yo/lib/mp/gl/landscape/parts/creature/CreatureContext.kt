/*
 * Holds what a creature is built from: the landscape view, which Creature requires non-null, plus
 * optional environment and weather and the armature factory cache.
 */
package yo.lib.mp.gl.landscape.parts.creature

import rs.lib.mp.dragonBones.ArmatureFactoryCache
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class CreatureContext {
	var landscape: LandscapeView? = null
	var environment: Landscape? = null
	var weather: CurrentWeather? = null
	lateinit var armatureFactoryCollection: ArmatureFactoryCache
}
