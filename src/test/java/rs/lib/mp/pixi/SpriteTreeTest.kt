/*
 * Builds small flatbuffers by hand, writes them to temp files, and loads them through
 * FbTaskFactory. It then checks the SpriteTree and TextFormat built from each loaded root, and how
 * MpTextureManager.purge announces a reload task. setUp registers one texture that every tree and
 * atlas draws from. write and load turn a finished builder into a loaded root, while region and
 * node place fields in the table slots the readers expect.
 */
package rs.lib.mp.pixi

import android.os.Looper
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.task.CompositeTask
import rs.core.system.PathHolder
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbDob
import rs.lib.mp.fb.FbTaskFactory
import java.io.File

/** Sprite trees and texture atlases read from files written here, through the app's fb loader. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpriteTreeTest {

    /**
     * A StageRenderer that only has to supply a texture manager, which backs the test's MpTexture.
     */
    private class Renderer : StageRenderer("test") {
        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false
    }

    /**
     * Recreated in setUp for each test and shared by the tree, atlas and purge checks.
     */
    private lateinit var texture: MpTexture

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        texture = MpTexture(Renderer().textureManager, 0)
        // A loaded bitmap registers its texture; bitmaps refuse to show unregistered ones.
        texture.textureManager.register(texture)
    }

    private fun write(b: FlatBufferBuilder, root: Int): File {
        // finish must come before sizedByteArray. It marks root as the buffer's root table.
        b.finish(root)
        return File.createTempFile("tree", ".bin").also { it.writeBytes(b.sizedByteArray()) }
    }

    private fun load(file: File, builder: String): Any {
        // builder names the reader the factory builds, here FbDisplayObject or FbTextureAtlas.
        val task = FbTaskFactory.createTask(PathHolder(file.absolutePath), builder)
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the Robolectric main looper every 5 ms until the task ends or 10 seconds pass. A
        // timeout then fails at the isSuccess check.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isSuccess)
        // Callers cast the loaded root to the reader type they asked for.
        return checkNotNull(task.nativeRoot)
    }

    /** A region record: x, y, width, height. */
    private fun region(b: FlatBufferBuilder, vararg v: Int): Int {
        // The numbers are stored as strings. They are created before startTable because
        // flatbuffers allows no object building inside an open table.
        val s = v.map { b.createString(it.toString()) }
        b.startTable(4)
        // Slots 0 to 3 hold x, y, width and height in that order, so region(b, 1, 2, 8, 4) reads
        // back as Rect2(1, 2, 8, 4).
        b.addOffset(0, s[0], 0)
        b.addOffset(1, s[1], 0)
        b.addOffset(2, s[2], 0)
        b.addOffset(3, s[3], 0)
        return b.endTable()
    }

    /** A display object node; [named] ones are built only when asked for by name. */
    private fun node(
        b: FlatBufferBuilder, type: String, name: String, x: Int, y: Int, alpha: String,
        named: Boolean = false, region: Int = 0, frames: IntArray? = null, children: IntArray? = null
    ): Int {
        val typeS = b.createString(type)
        val nameS = b.createString(name)
        val xS = b.createString(x.toString())
        val yS = b.createString(y.toString())
        val alphaS = b.createString(alpha)
        // The marker is the string "true", and it is written only for named nodes. Unnamed nodes
        // leave slot 6 absent.
        val marker = if (named) b.createString("true") else 0
        // Children and frame regions become vectors of table offsets, built before startTable like
        // the strings.
        val kids = if (children != null) b.createVectorOfTables(children) else 0
        val props = if (frames != null) b.createVectorOfTables(frames) else 0
        b.startTable(12)
        // y sits in slot 0 and x in slot 1, the reverse of region and atlas records.
        b.addOffset(0, yS, 0)
        b.addOffset(1, xS, 0)
        b.addOffset(2, nameS, 0)
        b.addOffset(3, typeS, 0)
        if (named) b.addOffset(6, marker, 0)
        if (kids != 0) b.addOffset(8, kids, 0)
        // An offset of 0 means the node has no region.
        if (region != 0) b.addOffset(9, region, 0)
        if (props != 0) b.addOffset(10, props, 0)
        b.addOffset(11, alphaS, 0)
        return b.endTable()
    }

    @Test
    fun treeBuildsItsUnnamedNodesAndNamedOnesOnRequest() {
        val b = FlatBufferBuilder()
        val sun = node(b, "image", "sun", 10, 20, "0.5", region = region(b, 1, 2, 8, 4))
        val door = node(b, "movieClip", "door", 3, 0, "1", frames = intArrayOf(region(b, 0, 8, 4, 4), region(b, 4, 8, 4, 4)))
        // house carries the named marker, so the root is built without it.
        val house = node(b, "container", "house", 100, 0, "1", named = true, children = intArrayOf(door))
        val root = node(b, "container", "root", 0, 0, "1", children = intArrayOf(sun, house))
        val tree = SpriteTree(texture, load(write(b, root), "FbDisplayObject") as FbDob)

        val built = checkNotNull(tree.getRoot())
        // Only sun is built under the root. house waits until it is asked for by name.
        assertEquals(listOf("sun"), built.children.map { it.name })
        val image = built.getChildByName("sun") as TextureBitmap
        assertEquals(10f, image.x, 0f)
        assertEquals(20f, image.y, 0f)
        assertEquals(0.5f, image.alpha, 0f)
        assertEquals(Rect2(1f, 2f, 8f, 4f), image.requireRegion().rect)

        // Asking by name builds house together with its child door at x 100.
        val houseDob = tree.getDisplayObject("house") as DisplayObjectContainer
        assertEquals(100f, houseDob.x, 0f)
        val clip = houseDob.getChildByName("door") as FrameSequenceTexture
        assertEquals(2, clip.frameCount)
        // Frame 1 shows the second of door's two regions.
        clip.gotoFrame(1)
        assertEquals(Rect2(4f, 8f, 4f, 4f), clip.requireRegion().rect)
        // An unknown name gives null from findDisplayObject instead of failing.
        assertNull(tree.findDisplayObject("moon"))
    }

    @Test
    fun atlasNamesRegionsAndListsNumberedFramesInOrder() {
        val b = FlatBufferBuilder()
        // puff_2 is listed before puff_1, and puffy shares the prefix but has no numeric suffix.
        val records = listOf("cloud" to intArrayOf(0, 0, 32, 16), "puff_2" to intArrayOf(0, 16, 8, 8), "puff_1" to intArrayOf(8, 16, 8, 8), "puffy" to intArrayOf(16, 16, 8, 8))
            .map { (name, r) ->
                val s = r.map { b.createString(it.toString()) }
                val n = b.createString(name)
                // Atlas records use slots 0 for x, 1 for y, 2 for name, 3 for width and 4 for
                // height.
                b.startTable(7)
                b.addOffset(0, s[0], 0)
                b.addOffset(1, s[1], 0)
                b.addOffset(2, n, 0)
                b.addOffset(3, s[2], 0)
                b.addOffset(4, s[3], 0)
                b.endTable()
            }
        val settings = b.createVectorOfTables(records.toIntArray())
        b.startTable(4)
        // The atlas root keeps its vector of records in slot 3.
        b.addOffset(3, settings, 0)
        val atlas = TextFormat(texture, load(write(b, b.endTable()), "FbTextureAtlas") as FbAtlas, 0)

        assertEquals(Rect2(0f, 0f, 32f, 16f), atlas.getTexture("cloud").rect)
        assertNull(atlas.findTexture("rain"))
        // getTextures("puff") returns puff_1 and then puff_2, ordered by number rather than by
        // file order, and leaves puffy out.
        assertEquals(listOf(Rect2(8f, 16f, 8f, 8f), Rect2(0f, 16f, 8f, 8f)), atlas.getTextures("puff").map { it.rect })
        assertEquals(32f, atlas.createBitmap("cloud").width, 0f)
    }

    /** A lost GL surface: the textures a callback can rebuild load again through the task the wait screen shows. */
    @Test
    fun purgeAnnouncesTheTaskThatLoadsTheDroppedTexturesAgain() {
        val manager = texture.textureManager
        val holder = object : TextureHolder() {}
        // The shared texture gets a factory that returns holder, which makes it a texture the
        // purge can load again.
        texture.callback = object : TextureHolder.Factory() {
            override fun create(): TextureHolder = holder
        }
        // A texture with no callback has nothing to load it again.
        manager.register(MpTexture(manager, 0))
        var announced: CompositeTask? = null
        // The listener captures currentTask when taskSignal fires, because currentTask is cleared
        // again once the task ends.
        manager.taskSignal.add { announced = manager.currentTask }
        manager.purge()

        val task = checkNotNull(announced)
        // holder is the only child: the registered texture without a callback adds nothing to the
        // task.
        assertEquals(listOf(holder), task.children.toList())
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isSuccess)
        // After the reload task ends, the manager no longer holds a current task.
        assertNull(manager.currentTask)
    }
}
