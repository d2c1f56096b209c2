package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A skin: its slots. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbSkin : Table() {
    fun __assign(i: Int, bb: ByteBuffer): FbSkin {
        __reset(i, bb)
        return this
    }

    val name: String
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    fun slot(j: Int): FbSlot? {
        val o = __offset(6)
        return if (o != 0) FbSlot().__assign(__indirect(__vector(o) + j * 4), bb) else null
    }

    val slotLength: Int
        get() {
            val o = __offset(6)
            return if (o != 0) __vector_len(o) else 0
        }
}
