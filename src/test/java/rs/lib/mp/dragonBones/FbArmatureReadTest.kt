/*
 * Builds a FlatBuffers buffer by hand, writes it to a temp file, and reads it back through
 * FbFactories' "FbArmature" mapper. The test then walks the armature, bone, transform, animation,
 * timeline, frame and slot accessors. FlatBuffers is written back to front, so each string, child
 * table and vector is finished before the table that points to it is started, and the root goes
 * last. The slot numbers passed to addX are field indices in each table. By default the builder
 * leaves out a value equal to the default passed with it, which is how the absent-field cases are
 * made.
 */
package rs.lib.mp.dragonBones

import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.dragonBones.fb.ArmatureDataBase
import rs.lib.mp.fb.FbFactories
import java.io.File
import java.nio.ByteBuffer

/** An armature file made here is read through the "FbArmature" mapper, as the loader reads one. */
class FbArmatureReadTest {

    private fun armatureFile(): File {
        val b = FlatBufferBuilder()
        val pivot = b.createString("0.5")
        // This transform fills only slots 0, 1, 4 and 6; the float 2 in slot 4 is read back as
        // scX.
        b.startTable(8)
        b.addFloat(0, 12f, 0.0)
        b.addFloat(1, -4f, 0.0)
        b.addFloat(4, 2f, 1.0)
        b.addOffset(6, pivot, 0)
        val transform = b.endTable()

        val boneName = b.createString("arm")
        val boneParent = b.createString("body")
        b.startTable(6)
        b.addOffset(0, boneName, 0)
        b.addOffset(1, boneParent, 0)
        b.addInt(2, 40, 0)
        // false differs from the default of true passed with it, so the builder stores it.
        b.addBoolean(4, false, true)
        b.addOffset(5, transform, 0)
        val bone = b.endTable()
        val bones = b.createVectorOfTables(intArrayOf(bone))

        val frameDuration = b.createString("3")
        val frameEvent = b.createString("step")
        b.startTable(8)
        b.addOffset(0, frameDuration, 0)
        b.addOffset(1, frameEvent, 0)
        // The frame stores true for hide and display index 2, and fills no transform, so the
        // frame's transform reads as null.
        b.addBoolean(3, true, false)
        b.addInt(4, 2, 0)
        val frame = b.endTable()
        val timelineName = b.createString("arm")
        val timelineFrames = b.createVectorOfTables(intArrayOf(frame))
        b.startTable(6)
        b.addOffset(0, timelineName, 0)
        b.addFloat(3, 7f, 0.0)
        // The timeline sets only its name, the float 7 read as px, and its frames; its scale is
        // never written and reads 1.
        b.addOffset(5, timelineFrames, 0)
        val timeline = b.endTable()
        val animName = b.createString("walk")
        val timelines = b.createVectorOfTables(intArrayOf(timeline))
        b.startTable(6)
        b.addOffset(0, animName, 0)
        b.addFloat(1, 1.5f, 0.0)
        b.addInt(2, 3, 0)
        // The animation itself gets no frames vector, so its frameLength reads 0.
        b.addOffset(5, timelines, 0)
        val animation = b.endTable()
        val animations = b.createVectorOfTables(intArrayOf(animation))

        val displayName = b.createString("hand")
        val displayType = b.createString("image")
        b.startTable(3)
        b.addOffset(0, displayName, 0)
        b.addOffset(1, displayType, 0)
        val display = b.endTable()
        val slotName = b.createString("handSlot")
        b.startTable(3)
        b.addOffset(0, slotName, 0)
        // The bone name string is referenced again, so the slot's parent reads "arm".
        b.addOffset(1, boneName, 0)
        b.addOffset(2, display, 0)
        val slot = b.endTable()
        val slots = b.createVectorOfTables(intArrayOf(slot))
        // Of the skin's two slots, only slot 1, its slot list, is filled.
        b.startTable(2)
        b.addOffset(1, slots, 0)
        val skin = b.endTable()

        val itemName = b.createString("man")
        b.startTable(4)
        b.addOffset(0, itemName, 0)
        b.addOffset(1, bones, 0)
        b.addOffset(2, animations, 0)
        b.addOffset(3, skin, 0)
        val item = b.endTable()
        val items = b.createVectorOfTables(intArrayOf(item))
        val rootName = b.createString("village")
        b.startTable(3)
        b.addOffset(0, rootName, 0)
        b.addInt(1, 24, 0)
        b.addOffset(2, items, 0)
        // finish records the root offset, so the reader starts at this table: name "village",
        // frame rate 24, and the one-item armature list.
        b.finish(b.endTable())

        val file = File.createTempFile("armature", ".bin")
        file.deleteOnExit()
        file.writeBytes(b.sizedByteArray())
        return file
    }

    @Test
    fun armatureFileReadsThroughTheFactory() {
        val bytes = armatureFile().readBytes()
        // The mapper is looked up by name and returns a general type, hence the cast to
        // ArmatureDataBase.
        val data = FbFactories.factories.getValue("FbArmature").map(ByteBuffer.wrap(bytes)) as ArmatureDataBase
        assertEquals("village", data.name)
        assertEquals(24, data.frameRate)
        assertEquals(1, data.armatureLength)
        val armature = data.getArmature(0)!!
        assertEquals("man", armature.name)

        val bone = armature.getBone(0)!!
        assertEquals("arm", bone.name)
        assertEquals("body", bone.parent)
        assertEquals(40, bone.length)
        // Absent flags read their defaults: inheritRotation true, inheritScale as written.
        assertTrue(bone.inheritRotation)
        assertFalse(bone.inheritScale)
        val t = bone.transform!!
        assertEquals(12f, t.x, 0f)
        assertEquals(-4f, t.y, 0f)
        assertEquals(2f, t.scX, 0f)
        // An absent scale is 1, an absent pivot string empty.
        assertEquals(1f, t.scY, 0f)
        assertEquals("0.5", t.px)
        assertEquals("", t.py)

        val animation = armature.getAnimation(0)!!
        assertEquals("walk", animation.name)
        assertEquals(1.5f, animation.duration, 0f)
        assertEquals(3, animation.loop)
        assertEquals(0, animation.frameLength)
        val timeline = animation.getTimeline(0)!!
        assertEquals(7f, timeline.px, 0f)
        assertEquals(1f, timeline.scale, 0f)
        val frame = timeline.getFrame(0)!!
        assertEquals("3", frame.duration)
        assertEquals("step", frame.event)
        assertTrue(frame.hide)
        assertEquals(2, frame.displayIndex)
        assertNull(frame.transform)

        val slot = armature.skin!!.getSlot(0)!!
        assertEquals("handSlot", slot.name)
        assertEquals("arm", slot.parent)
        assertEquals("image", slot.display!!.type)
        assertEquals("hand", slot.display!!.name)
    }
}
