package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Root table of an armature file: its name, frame rate and armatures. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbArmature : Table() {
    fun __assign(i: Int, bb: ByteBuffer): FbArmature {
        __reset(i, bb)
        return this
    }

    val name: String
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val frameRate: Int
        get() {
            val o = __offset(6)
            return if (o != 0) bb.getInt(o + bb_pos) else 0
        }

    fun armature(j: Int): FbArmatureItem? {
        val o = __offset(8)
        return if (o != 0) FbArmatureItem().__assign(__indirect(__vector(o) + j * 4), bb) else null
    }

    val armatureLength: Int
        get() {
            val o = __offset(8)
            return if (o != 0) __vector_len(o) else 0
        }

    companion object {
        @JvmStatic
        fun getRootAsFbArmature(bb: ByteBuffer): FbArmature {
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return FbArmature().__assign(bb.getInt(bb.position()) + bb.position(), bb)
        }
    }
}
