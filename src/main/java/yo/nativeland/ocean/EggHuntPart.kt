/*
 * Subclasses EggHuntActor without adding behaviour, passing the egg and landscape view straight
 * through.
 */
package yo.nativeland.ocean

import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.eggHunt.EggHuntActor
import yo.lib.mp.model.landscape.eggHunt.Egg

class EggHuntPart(egg: Egg, landscapeView: LandscapeView) : EggHuntActor(egg, landscapeView) {
}
