/*
 * A static entry point for Java callers that delegates to the manager's createSound.
 */
package rs.lib.mp.sound

object SoundFactory {
    @JvmStatic
    fun create(manager: SoundManager, path: String): Sound = manager.createSound(path)
}

