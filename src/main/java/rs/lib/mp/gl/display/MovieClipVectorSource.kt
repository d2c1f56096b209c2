/*
 * Hands out arrays of frame sequence textures with a use count. The first acquire gets the array
 * passed in, and later acquires while it is held get copies from MovieClipArrays. release lowers
 * the count; dispose disposes the held textures and makes later acquire calls throw.
 */
package rs.lib.mp.gl.display

import rs.core.severe
import rs.lib.mp.pixi.FrameSequenceTexture

class MovieClipVectorSource(original: Array<FrameSequenceTexture>) {
    private var disposed: Boolean = false
    private var myCounter = 0
    private var myMovieClip: Array<FrameSequenceTexture>

    init {
        myMovieClip = original
    }

    fun acquire(): Array<FrameSequenceTexture> {
        myCounter++
        if (disposed) {
            throw RuntimeException("disposed")
        }
        if (myCounter == 1) {
            return myMovieClip
        }
        return MovieClipArrays.toMovieClipArray(myMovieClip)
    }

    fun release() {
        // An extra release logs and leaves the count at zero.
        if (myCounter == 0) {
            severe("MovieClipVectorSource.release(), myCounter = 0")
            return
        }
        myCounter--
    }

    fun dispose() {
        myCounter = 0
        var i = 0
        val n = myMovieClip.size
        while (i < n) {
            val vector = myMovieClip[i]
            if (!vector.isDisposed) {
                vector.dispose()
            }
            i++
        }
        disposed = true
    }

    interface MovieClipVectorSourceListener {
        fun onReady(vectorSource: MovieClipVectorSource?)
    }
}
