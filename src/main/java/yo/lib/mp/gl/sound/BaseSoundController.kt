/*
 * Gives each subclass a sound pool built from the context's sound manager and registered so the
 * context can pause and dispose it.
 */
package yo.lib.mp.gl.sound

import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory

abstract class BaseSoundController(protected val soundContext: SoundContext) {

    var pool: SoundManagerBase
        protected set

    init {
        this.pool = SoundPoolFactory.create(soundContext.soundManager)
        soundContext.addPool(pool)
    }
}
