/*
 * Keeps the sound context it is given; reset has an empty body.
 */
package yo.nativeland.americana

import yo.lib.mp.gl.sound.SoundContext

class SoundHolder(private val soundContext: SoundContext) {

    fun reset() {
    }

}
