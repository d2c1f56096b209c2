/*
 * Wraps a native Spine track entry, identified by a native pointer, and forwards most reads and
 * every setter to the Spine API fetched from NativeHolder on each call. Values are read live from
 * native code, except timeScale and isPlaying, which are also kept on the Kotlin side. Companion
 * helpers convert between seconds and frames at a fixed 30 frames per second. Native event
 * callbacks arrive through the companion onEvent, which wraps the raw pointers in new Kotlin
 * objects before calling the listener. runOnComplete builds on setListener.
 */
package rs.lib.mp.spine

import rs.lib.mp.NativeHolder

class SpineTrackEntry(private val cptr: Long, val rendererHash:Int) {

    companion object {
        const val SPINE_FPS = 30

        fun secondsToFrame(timeS:Float): Int {
            // toInt truncates toward zero: 1.01 s gives 30.3, so frame 30.
            return (timeS * SPINE_FPS).toInt()
        }

        fun frameToMs(frame: Int): Long {
            // frame * 1000 is computed as an Int before the float division; frame 45 gives 45000 /
            // 30 = 1500 ms.
            return (frame * 1000 / SPINE_FPS.toFloat()).toLong()
        }

        fun frameToSeconds(frame: Int): Float {
            return (frame / SPINE_FPS.toFloat())
        }

        fun frameToSeconds(frame: IntRange): ClosedFloatingPointRange<Float> {
            // Each end is converted separately, so frames 0..60 become 0.0..2.0 seconds.
            return (frame.first / SPINE_FPS.toFloat())..(frame.last / SPINE_FPS.toFloat())
        }

        fun onEvent(listener: SpineAnimationStateListener, animationCptr: Long, eventType: Int, trackEntryCptr: Long, eventName: String){

            // A new animation state wrapper is built for each event, so wrappers from two events
            // are never the same object.
            val animationState = SpineAnimationState(listener.rendererHash)
            animationState.setCptr(animationCptr)

            // The entry wrapper is also new for each event and takes the listener's rendererHash.
            val trackEntry = SpineTrackEntry(trackEntryCptr, listener.rendererHash)
            listener.onEvent(animationState, eventType, trackEntry, eventName)

        }
    }

    /**
     * A zero pointer marks an absent entry; the check runs once, at construction.
     */
    val isNull:Boolean = (cptr==0L)
    val animationName: String?
        get() {
            return NativeHolder.getNative().getSpineApi().trackEntryGetAnimationName(cptr)
        }
    val animationEnd: Float
        get() {
           return NativeHolder.getNative().getSpineApi().trackEntryGetAnimationEnd(cptr)
        }
    val animationStart: Float
        get() {
            return NativeHolder.getNative().getSpineApi().trackEntryGetAnimationStart(cptr)
        }

    /**
     * Only stop() sets this to false; nothing in this class sets it back to true.
     */
    var isPlaying = true
        private set

    val trackRemainingTime: Float
        get() {
            return NativeHolder.getNative().getSpineApi().trackEntryGetTrackRemainingTime(cptr)
        }

    val trackTime: Float
        get() {
            return NativeHolder.getNative().getSpineApi().trackEntryGetTrackTime(cptr)
        }

    val trackTimeNormalized: Float
        get() = (trackTime/trackDuration) % 1.0f

    val trackTimeNormalizedClamped: Float
        get() = (trackTime/trackDuration).coerceIn(0.0f, 1.0f)

    /**
     * in seconds
     */
    val trackDuration: Float
        get() = animationEnd - animationStart

    /**
     * The field mirrors the last value set through this property; stop() writes 0 to native code
     * without touching it, so after stop this getter still returns the earlier scale.
     */
    var timeScale:Float = 1.0f
        set(value) {
            field = value
            NativeHolder.getNative().getSpineApi().trackEntrySetTimeScale(cptr, value)
        }
        get() {
            return field
        }

    val currentFrame:Int get() {
        // Truncates trackTime times 30, so 0.5 s gives frame 15.
        return (trackTime * SPINE_FPS).toInt()
    }

    val frameCount:Int get() {
        // A 2.0 s span between animationStart and animationEnd gives 60 frames.
        return (trackDuration * SPINE_FPS).toInt()
    }

    val isComplete
        get() = NativeHolder.getNative().getSpineApi().trackEntryIsComplete(cptr)

    /**
     * Pauses by setting the native time scale to zero, which leaves the entry on its track.
     */
    fun stop() {
        isPlaying = false
        NativeHolder.getNative().getSpineApi().trackEntrySetTimeScale(cptr, 0f)
    }

    fun setAlpha(value: Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetAlpha(cptr, value)
    }

    fun setAnimationEnd(value: Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetAnimationEnd(cptr, value)
    }

    fun setAnimationLast(value: Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetAnimationLast(cptr, value)
    }

    fun setAnimationStart(value: Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetAnimationStart(cptr, value)
    }

    fun setDelay(value: Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetDelay(cptr, value)
    }

    fun requireAnimationName():String{
        // Throws IllegalStateException when the native side returns no name.
        return checkNotNull(animationName)
    }

    fun setFrame(frame: Int) {
        // Frame 45 becomes track time 1.5 s.
        setTrackTime(frame / SPINE_FPS.toFloat())
    }

    fun setListener(lambda: (animationState: SpineAnimationState,
                             eventType: Int,
                             entry: SpineTrackEntry,
                             event: String) -> Unit){
        // The lambda is wrapped in a listener bound to this entry's rendererHash, and native code
        // later calls back through the companion onEvent.
        val listener = object : SpineAnimationStateListener(rendererHash){
            override fun onEvent(animationState: SpineAnimationState,
                                 eventType: Int,
                                 entry: SpineTrackEntry,
                                 eventName: String) {
                lambda.invoke(animationState, eventType, entry, eventName)
            }
        }
        NativeHolder.getNative().getSpineApi().trackEntrySetListener(cptr, rendererHash, listener)
    }

    fun setLoop(value: Boolean) {
        NativeHolder.getNative().getSpineApi().trackEntrySetLoop(cptr, value)
    }

    fun setMixDuration(value:Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetMixDuration(cptr, value)
    }

    fun setMixTime(value:Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetMixTime(cptr, value)
    }

    fun setReverse(value: Boolean) {
        NativeHolder.getNative().getSpineApi().trackEntrySetReverse(cptr, value)
    }

    fun setShortestRotation(value: Boolean) {
        NativeHolder.getNative().getSpineApi().trackEntrySetShortestRotation(cptr, value)
    }

    fun setTrackDuration(value:Float) {
        // The start stays fixed and the end moves: start 0.5 with value 2.0 sets the end to 2.5.
        setAnimationEnd(animationStart + value)
    }

    fun setTrackEnd(value:Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetTrackEnd(cptr, value)
    }

    fun setTrackTime(value:Float) {
        NativeHolder.getNative().getSpineApi().trackEntrySetTrackTime(cptr, value)
    }

    fun removeListener() {
        // Passing null as the listener detaches the callback registered through setListener.
        NativeHolder.getNative().getSpineApi().trackEntrySetListener(cptr, rendererHash, null)
    }

    fun runOnComplete(lambda: () -> Unit) {
        setListener(fun(_, type, _, _) {
            // Only event type 3 runs the lambda; every other event type is ignored.
            if (type==3){ // complete event
                lambda.invoke()
            }
        })
    }

}
