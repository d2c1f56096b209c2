/*
 * Loads a one-region atlas from a hand-built flatbuffer, gives it to AndroidFontManager as the
 * glyph texture, and checks how AndroidTextField breaks lines, measures width and height, and
 * centres lines. setUp registers the texture and sets the atlas before a test creates any field.
 * The test then reads line height and glyph advances from fonts.getFont to predict the layout.
 */
package rs.lib.mp.pixi.font

import android.os.Looper
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.core.App
import rs.core.Platform
import rs.core.system.PathHolder
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.fb.FbTaskFactory
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.UiAtlas
import rs.lib.pixi.font.AndroidFontManager
import rs.lib.pixi.font.AndroidTextField
import java.io.File

/** Text laid out from glyphs that the font manager draws with the platform's fonts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextFieldTest {

    private class Renderer : StageRenderer("test") {
        init {
            // The renderer's thread work goes through the main thread controller.
            threadController = App.mainThreadController()
        }

        override fun createTextureManager() = MpTextureManager(this)
        override fun initialize() {}
        override fun shouldDraw() = false
    }

    private lateinit var fonts: AndroidFontManager
    /**
     * A single 20-point sans-serif style is used by every field and font lookup.
     */
    private val style = FontStyle("sans-serif", 20)

    /** An atlas of one region, the "reserved" one that the glyph area goes below. */
    private fun atlas(): FbAtlas {
        val b = FlatBufferBuilder()
        // x, y, width and height of a 6 by 6 region at the origin, stored as strings.
        val v = listOf("0", "0", "6", "6").map { b.createString(it) }
        val name = b.createString("reserved")
        b.startTable(7)
        // Slots follow the atlas record layout: x 0, y 1, name 2, width 3, height 4.
        b.addOffset(0, v[0], 0)
        b.addOffset(1, v[1], 0)
        b.addOffset(2, name, 0)
        b.addOffset(3, v[2], 0)
        b.addOffset(4, v[3], 0)
        val record = b.endTable()
        val records = b.createVectorOfTables(intArrayOf(record))
        b.startTable(4)
        b.addOffset(3, records, 0)
        b.finish(b.endTable())
        val file = File.createTempFile("atlas", ".bin").also { it.writeBytes(b.sizedByteArray()) }
        val task = FbTaskFactory.createTask(PathHolder(file.absolutePath), "FbTextureAtlas")
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper every 5 ms until the load ends or 10 seconds pass.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return checkNotNull(task.nativeRoot) as FbAtlas
    }

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val renderer = Renderer()
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.register(texture)
        fonts = AndroidFontManager(renderer)
        // The atlas is wrapped in UiAtlas with the registered texture before any field lays out
        // glyphs.
        fonts.setTexture(UiAtlas(texture, atlas(), 0))
    }

    @Test
    fun linesBreakAtLineFeedsAndBeforeTheWordThatPassesTheWidth() {
        val field = AndroidTextField(fonts, "ab cd\nef", style)
        val font = fonts.getFont(style)
        val lineHeight = font.getLineHeight().toFloat()
        assertTrue(lineHeight > 0)
        // The line feed gives two lines, so the height is twice the font's line height.
        assertEquals(2 * lineHeight, field.getHeight(), 0f)
        assertEquals(listOf(0, 5, 7), field.lineStarts)
        // The first line is the widest, so the sum of its glyph advances is the field width.
        val first = "ab cd".sumOf { font.getGlyph(it).advance.toDouble() }.toFloat()
        assertEquals(first, field.getWidth(), 1e-3f)

        // Narrower than the first line: it breaks at its space, and the space starts no line.
        field.maxWidth = first - 1f
        // A width one unit short of the first line gives three lines: "ab", "cd" and "ef".
        assertEquals(3 * lineHeight, field.getHeight(), 0f)
        // Only the six letters stay visible, so neither the space nor the line feed shows a
        // sprite.
        assertEquals(listOf("a", "b", "c", "d", "e", "f"), field.glyphSprites.filter { it.isVisible }.map { it.name })

        // Centred: a shorter line moves by half of what it lacks.
        field.maxWidth = Float.NaN
        field.alignment = 1
        field.text = "ab\nb"
        // getWidth lays out the text. Calling relayout again must leave x unchanged, which shows
        // centring is not applied twice.
        field.getWidth()
        val b0 = field.glyphSprites[1].x
        field.relayout()
        assertEquals(b0, field.glyphSprites[1].x, 0f)
        // The second line "b" is one advance wide, so its glyph starts at (width − advance) / 2
        // plus offsetX. For example, width 30 and advance 10 put it at 10 plus offsetX.
        assertEquals(field.glyphSprites[2].x - font.getGlyph('b').offsetX, (field.getWidth() - font.getGlyph('b').advance) / 2, 1e-3f)
        // Sprites of the longer text stay, hidden.
        assertFalse(field.glyphSprites[3].isVisible)
    }
}
