package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One armature: its bones, animations and skin. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbArmatureItem : Table() {
    fun __assign(i: Int, bb: ByteBuffer): FbArmatureItem {
        __reset(i, bb)
        return this
    }

    val name: String
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    fun bone(j: Int): FbBone? {
        val o = __offset(6)
        return if (o != 0) FbBone().__assign(__indirect(__vector(o) + j * 4), bb) else null
    }

    val boneLength: Int
        get() {
            val o = __offset(6)
            return if (o != 0) __vector_len(o) else 0
        }

    fun animation(j: Int): FbAnimation? {
        val o = __offset(8)
        return if (o != 0) FbAnimation().__assign(__indirect(__vector(o) + j * 4), bb) else null
    }

    val animationLength: Int
        get() {
            val o = __offset(8)
            return if (o != 0) __vector_len(o) else 0
        }

    val skin: FbSkin?
        get() {
            val o = __offset(10)
            return if (o != 0) FbSkin().__assign(__indirect(o + bb_pos), bb) else null
        }
}
