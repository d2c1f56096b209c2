/*
 * Reads one timeline table in place from a FlatBuffers buffer. frame(j) and frameLength read the
 * same slot, so callers index from 0 up to frameLength - 1.
 */
package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * The frames of one bone in one animation. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbTimeline : Table() {
    fun __assign(i: Int, bb: ByteBuffer): FbTimeline {
        __reset(i, bb)
        return this
    }

    val name: String
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val scale: Float
        get() {
            val o = __offset(6)
            // Unlike offset, pX and pY, an absent scale reads 1 rather than 0.
            return if (o != 0) bb.getFloat(o + bb_pos) else 1f
        }

    val offset: Float
        get() {
            val o = __offset(8)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    val pX: Float
        get() {
            val o = __offset(10)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    val pY: Float
        get() {
            val o = __offset(12)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    fun frame(j: Int): FbFrame? {
        val o = __offset(14)
        // Each entry is a 4-byte offset, so __vector(o) + j * 4 finds entry j (j = 2 is 8 bytes
        // in), and __indirect turns it into the frame's position. With no vector, it returns null
        // for any j.
        return if (o != 0) FbFrame().__assign(__indirect(__vector(o) + j * 4), bb) else null
    }

    val frameLength: Int
        get() {
            val o = __offset(14)
            return if (o != 0) __vector_len(o) else 0
        }
}
