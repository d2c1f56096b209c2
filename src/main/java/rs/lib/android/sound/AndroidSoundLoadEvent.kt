package rs.lib.android.sound

/**
 * SoundPool's report that a sample finished loading; status 0 is success.
 */
class AndroidSoundLoadEvent(val soundId: Int, val status: Int)
