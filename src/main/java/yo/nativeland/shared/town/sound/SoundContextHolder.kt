/*
 * Holds a SoundContext; release() does nothing with it.
 */
package yo.nativeland.shared.town.sound

import yo.lib.mp.gl.sound.SoundContext

class SoundContextHolder(private val soundContext: SoundContext) {
    fun release() {
    }

}
