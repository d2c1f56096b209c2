package rs.lib.mp.pixi

import rs.core.App
import rs.core.thread.ThreadHost

/**
 * Plays the frames [startFrame]..[endFrame] of a clip forward, or backward, one every [frameDelay]
 * ms, on the tick events of the thread that made it. At the last frame it stops and tells
 * [listener], which may start it again.
 */
class TrackPlayer(val clip: FrameSequenceTexture) {

    interface Listener {
        fun onTrackEnd(player: TrackPlayer)
    }

    var listener: Listener? = null
    private val ticker: ThreadHost = checkNotNull(App.currentThreadHost())
    private var startFrame = 0
    /** -1 for the clip's last frame. */
    private var endFrame = -1
    private var forward = true
    private var frameDelay = 33
    private var lastTime = 0L
    private var elapsed = 0L
    private var atEnd = true

    /** The frame shown, counted from the clip's start. */
    var frame: Int
        get() = clip.frameIndex
        set(value) = clip.gotoFrame(value)

    @set:JvmName("setPlaying")
    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            val events = checkNotNull(ticker.events)
            if (value) {
                if (atEnd) rewind()
                lastTime = App.currentTimeMs()
                events.subscribe(::tick)
            } else {
                events.unsubscribe(::tick)
            }
        }

    fun setPlay(value: Boolean) {
        isPlay = value
    }

    fun play() {
        isPlay = true
    }

    fun setStartFrame(value: Int) {
        startFrame = value
    }

    fun setEndFrame(value: Int) {
        endFrame = value
    }

    fun setForward(value: Boolean) {
        forward = value
    }

    fun setFrameDelay(value: Int) {
        frameDelay = maxOf(1, value)
    }

    private val lastFrame: Int
        get() = if (endFrame == -1) clip.frameCount - 1 else minOf(endFrame, clip.frameCount - 1)

    /** Back to the first frame of the range, the last one when playing backward. */
    fun rewind() {
        atEnd = false
        elapsed = 0
        clip.gotoFrame(if (forward) startFrame else lastFrame)
    }

    private fun tick(e: Any?) {
        val now = App.currentTimeMs()
        elapsed += now - lastTime
        lastTime = now
        while (isPlay && elapsed >= frameDelay) {
            elapsed -= frameDelay
            val next = frame + if (forward) 1 else -1
            if (next > lastFrame || next < startFrame) {
                atEnd = true
                isPlay = false
                listener?.onTrackEnd(this)
                return
            }
            clip.gotoFrame(next)
        }
    }
}
