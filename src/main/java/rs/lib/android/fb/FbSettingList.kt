/*
 * Reads the root table of a settings buffer, which holds one vector of FbSetting references.
 * getRootAs finds the root through the buffer's leading offset. settingCount gives the vector's
 * length, or 0 when it is absent, and getSetting(j) points a reader at entry j.
 */
package rs.lib.android.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FbSettingList : Table() {
    fun __init(_i: Int, _bb: ByteBuffer) {
        __reset(_i, _bb)
    }

    fun wrapAt(_i: Int, _bb: ByteBuffer): FbSettingList {
        __init(_i, _bb)
        return this
    }

    fun getSetting(j: Int): FbSetting? {
        return getSetting(FbSetting(), j)
    }

    fun getSetting(obj: FbSetting, j: Int): FbSetting? {
        val o = __offset(10)
        return if (o != 0) {
            // Each entry is a 4-byte offset, so j=3 reads at the vector start + 12. j is not
            // range-checked, so callers must loop below settingCount.
            obj.wrapAt(__indirect(__vector(o) + j * 4), bb)
        } else {
            null
        }
    }

    val settingCount: Int
        get() {
            val o = __offset(10)
            return if (o != 0) {
                __vector_len(o)
            } else {
                0
            }
        }

    companion object {
        fun getRootAs(_bb: ByteBuffer): FbSettingList {
            return getRootAs(_bb, FbSettingList())
        }

        fun getRootAs(_bb: ByteBuffer, obj: FbSettingList): FbSettingList {
            // The buffer is forced to little-endian order, as FlatBuffers encodes, and the change
            // stays on the caller's buffer.
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            return obj.wrapAt(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }
    }
}
