package yo.nativeland.valley

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The village on the valley's hill, whose windows light up at night.
 */
class Village(name: String) : LandscapePart(name) {
    init {
        add(NightLights("lights"))
    }
}
