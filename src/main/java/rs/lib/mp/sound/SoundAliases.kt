package rs.lib.mp.sound

typealias MpSound = Sound
typealias SoundClip = Sound
typealias SoundPlayer = Sound
typealias SoundTrack = Sound
typealias SoundLoop = LoopSound

object SoundFactory {
    @JvmStatic
    fun create(manager: SoundManager, path: String): Sound = manager.createSound(path)

    @JvmStatic
    fun createSound(manager: SoundManager, path: String): Sound = create(manager, path)
}

object SoundClipFactory {
    @JvmStatic
    fun create(manager: SoundManager, path: String): SoundClip = manager.createSound(path)
}

object LoopSoundFactory {
    @JvmStatic
    fun create(manager: SoundManager, path: String): LoopSound = SoundPool.createLoop(manager, path)
}
