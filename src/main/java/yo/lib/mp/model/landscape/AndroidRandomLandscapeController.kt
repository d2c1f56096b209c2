package yo.lib.mp.model.landscape

import yo.lib.mp.model.LandscapeManager

/**
 * The random landscape controller of the Android app.
 */
class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager)
