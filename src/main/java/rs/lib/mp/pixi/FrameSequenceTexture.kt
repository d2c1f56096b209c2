/*
 * Shows one of several sub-texture regions, starting with the first, and advances one region per
 * frame update while playing; the constructor reads index 0, so the array must not be empty.
 */
package rs.lib.mp.pixi

class FrameSequenceTexture(val subTextures: Array<PointResolver>) : TextureBitmap(subTextures.get(0)) {
    var frameIndex = 0
        private set
    private val frameStep = 1
    private val looping = true
    private var playing = false

    init {
        isFrameUpdateEnabled = true
    }

    val frameCount: Int
        get() = subTextures.size

    override fun doFrameUpdate() {
        if (!playing) {
            return
        }
        // frameIndex keeps growing, and the region is picked modulo the count, so with 4 frames
        // index 6 shows region 2.
        val nextFrameIndex = frameIndex + frameStep
        frameIndex = nextFrameIndex
        if (!looping && nextFrameIndex >= subTextures.size) {
            if (nextFrameIndex > subTextures.size - 1) {
                gotoFrame(subTextures.size - 1)
            }
        } else {
            setRegion(subTextures[nextFrameIndex % subTextures.size])
        }
    }

    fun gotoFrame(index: Int) {
        playing = false
        frameIndex = index
        setRegion(subTextures[index % subTextures.size])
    }

    fun stop() {
        playing = false
    }
}
