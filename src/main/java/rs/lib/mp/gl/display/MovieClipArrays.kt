/*
 * Deep-copies an array of frame sequence textures, copying each element with DisplayUtils.copy and
 * keeping their order.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.FrameSequenceTexture

object MovieClipArrays {
    fun toMovieClipArray(s: Array<FrameSequenceTexture>): Array<FrameSequenceTexture> {
        var list = ArrayList<FrameSequenceTexture>()
        for (n in s) {
            list.add(DisplayUtils.copy(n) as FrameSequenceTexture)
        }
        return list.toTypedArray()
    }
}
