package rs.lib.mp.spine

import rs.lib.mp.NativeHolder

/**
 * Receives the events of a native animation state or track entry; [rendererHash] names the
 * renderer whose native objects they are.
 */
abstract class SpineAnimationStateListener(val rendererHash: Int) {
    abstract fun onEvent(animationState: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, eventName: String)
}

/**
 * A native animation state of the renderer [rendererHash]: the tracks of a skeleton and the
 * animations queued on them.
 */
class SpineAnimationState(val rendererHash: Int) {
    private var cptr = 0L

    fun setCptr(value: Long) {
        cptr = value
    }

    private val api get() = NativeHolder.getNative().getSpineApi()

    /** The playing entry of [trackIndex], or null when the track is empty. */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val entry = api.animStateGetCurrent(cptr, trackIndex)
        return if (entry == 0L) null else SpineTrackEntry(entry, rendererHash)
    }

    fun hasAnimation(name: String): Boolean = api.animStateHasAnimation(cptr, rendererHash, name)

    fun getAnimationDuration(name: String): Float = api.animStateGetAnimationDuration(cptr, rendererHash, name)

    fun setAnimation(trackIndex: Int, name: String, loop: Boolean): SpineTrackEntry =
        SpineTrackEntry(api.animStateSetAnimation(cptr, trackIndex, rendererHash, name, loop), rendererHash)

    fun addAnimation(trackIndex: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry =
        SpineTrackEntry(api.animStateAddAnimation(cptr, trackIndex, rendererHash, name, loop, delay), rendererHash)

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry =
        SpineTrackEntry(api.animStateSetEmptyAnimation(cptr, trackIndex, rendererHash, mixDuration), rendererHash)

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry =
        SpineTrackEntry(api.animStateAddEmptyAnimation(cptr, trackIndex, rendererHash, mixDuration, delay), rendererHash)

    fun setEmptyAnimations(mixDuration: Float) = api.animStateSetEmptyAnimations(cptr, rendererHash, mixDuration)

    fun clearTrack(trackIndex: Int) = api.animStateClearTrack(cptr, trackIndex)

    fun clearTracks() = api.animStateClearTracks(cptr)
}
