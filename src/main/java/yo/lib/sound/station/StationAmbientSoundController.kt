/*
 * Holds the SoundContext passed in by StationSoundController, which calls its dispose during
 * teardown.
 */
package yo.lib.sound.station

import yo.lib.mp.gl.sound.SoundContext

class StationAmbientSoundController(
    private val soundContext: SoundContext
    ) {
    fun dispose() {
    }

    fun update() {
    }

}
