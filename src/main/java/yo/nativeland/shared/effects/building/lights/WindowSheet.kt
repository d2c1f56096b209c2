/*
 * Packs window rectangles into one GL mesh and draws them with a shader. The shader receives the
 * number of rooms, the highest lit room index and the current room offset. addQuad appends four
 * 7-float vertices (position, RGBA color, room number) and six indices per rectangle into pending
 * arrays. rebuild shuffles the room numbers and publishes those arrays, doInit loads the shader,
 * and doRender draws only once data is published and at least one room is lit. setColorTransform2
 * supplies the multiply and add colors passed as uniforms.
 */
package yo.nativeland.shared.effects.building.lights

import android.opengl.GLES20
import kotlin.math.floor
import kotlin.random.Random
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.pixi.GlDisplayObject

class WindowSheet(val capacity: Int) : GlDisplayObject() {
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var quadCount: Short = 0
    public var litRoomCount = 0
    public var roomIndexOffset = 0
    var roomCount = 0
    private var dataReady = false
    private var dataDirty = false
    /**
     * Sized for capacity quads: 4 vertices of 7 floats each, plus 6 indices for two triangles.
     * Adding more than capacity quads throws ArrayIndexOutOfBoundsException.
     */
    private val pendingVertices = FloatArray(capacity * 7 * 4)
    private val pendingIndices = ShortArray(capacity * 6)
    private val mesh = Mesh()
    private val sheetColorTransform = ColorUtil.createColorTransform()

    init {
        // The attribute sizes 2, 4 and 1 must match the 7-float vertex layout that addQuad writes.
        mesh.getAttributes().add(Pair(2, GlUtils.floatType))
        mesh.getAttributes().add(Pair(4, GlUtils.floatType))
        mesh.getAttributes().add(Pair(1, GlUtils.floatType))
    }

    private fun loadShader() {
        shader = renderer.shaderManager.loadShader(renderer, "shaders/building_window_sheet.glsl", emptySet())
    }

    fun addQuad(color: Int, x: Float, y: Float, width: Float, height: Float) {
        // The quad is tagged with the current roomCount. assignRandomRoomIds expects the quads of
        // one room to follow each other in ascending room order from 0, with roomCount equal to
        // the number of rooms.
        val col0 = roomCount.toFloat()
        // The color is 0xRRGGBB, so 0xFFCC00 gives 1.0, 0.8 and 0.0, and alpha is always 1.
        var red = (color shr 16 and 0xff) / 255f
        var green = (color shr 8 and 0xff) / 255f
        var blue = (color and 0xff) / 255f
        var offset = 0
        var index = floor((quadCount * 7 * 4).toDouble()).toInt()
        pendingVertices[index + offset++] = x
        pendingVertices[index + offset++] = y
        pendingVertices[index + offset++] = red
        pendingVertices[index + offset++] = green
        pendingVertices[index + offset++] = blue
        pendingVertices[index + offset++] = 1f
        pendingVertices[index + offset++] = col0
        pendingVertices[index + offset++] = x + width
        pendingVertices[index + offset++] = y
        pendingVertices[index + offset++] = red
        pendingVertices[index + offset++] = green
        pendingVertices[index + offset++] = blue
        pendingVertices[index + offset++] = 1f
        pendingVertices[index + offset++] = col0
        pendingVertices[index + offset++] = x
        pendingVertices[index + offset++] = y + height
        pendingVertices[index + offset++] = red
        pendingVertices[index + offset++] = green
        pendingVertices[index + offset++] = blue
        pendingVertices[index + offset++] = 1f
        pendingVertices[index + offset++] = col0
        pendingVertices[index + offset++] = x + width
        pendingVertices[index + offset++] = y + height
        pendingVertices[index + offset++] = red
        pendingVertices[index + offset++] = green
        pendingVertices[index + offset++] = blue
        pendingVertices[index + offset++] = 1f
        pendingVertices[index + offset] = col0
        offset = 0
        index = quadCount * 6
        // Corners go (x,y), (x+w,y), (x,y+h), (x+w,y+h), and the triangles (0,1,2) and (1,3,2)
        // share a diagonal. For the third quad i0 is 8, giving 8, 9, 10, 9, 11, 10.
        val i0 = (quadCount * 4).toShort()
        pendingIndices[index + offset++] = i0
        pendingIndices[index + offset++] = (i0 + 1).toShort()
        pendingIndices[index + offset++] = (i0 + 2).toShort()
        pendingIndices[index + offset++] = (i0 + 1).toShort()
        pendingIndices[index + offset++] = (i0 + 3).toShort()
        pendingIndices[index + offset] = (i0 + 2).toShort()
        quadCount++
    }

    /**
     * Gives every room a random unique id; the quads of one room follow each other
     * and carry the room number in the last vertex component.
     */
    private fun assignRandomRoomIds() {
        val count = roomCount
        val rooms = IntArray(count)
        var i = 0
        while (i < count) {
            rooms[i] = i
            i++
        }
        i = 0
        var quad = 0
        // Rooms are drawn without replacement: the picked slot is refilled from the last live
        // slot. With three rooms, picks of 1, 0 and 0 map rooms 0, 1 and 2 to ids 1, 0 and 2.
        while (i < count) {
            val cur = count - i
            val pick = floor(Random.nextFloat() * cur).toInt()
            val room = rooms[pick]
            rooms[pick] = rooms[cur - 1]
            val lastQuad = pendingVertices.size / 28 - 1
            while (true) {
                // Scanning resumes where the previous room ended. Each quad whose room component
                // still equals i gets the new id on all four vertices, and the first mismatch ends
                // room i. This depends on the sequential numbers written by addQuad.
                val offset = quad * 28 + 6
                if (pendingVertices[offset].toInt() == i) {
                    var k = 0
                    while (k < 4) {
                        pendingVertices[offset + k * 7] = room.toFloat()
                        k++
                    }
                    quad++
                    if (quad <= lastQuad) {
                        continue
                    }
                }
                i++
                break
            }
        }
    }

    fun rebuild() {
        assignRandomRoomIds()
        dataDirty = true
        applyPendingData()
    }

    private fun applyPendingData() {
        if (!dataDirty) return
        dataDirty = false
        dataReady = true
        // Arrays are assigned by reference, so vertices and indices share storage with the pending
        // arrays.
        vertices = pendingVertices
        indices = pendingIndices
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    public override fun doInit() {
        loadShader()
        applyPendingData()
    }

    override fun doRender(transform: FloatArray) {
        if (!dataReady || litRoomCount == 0) {
            return
        }
        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        shader.setUniformInt("uRoomCount", roomCount)
        // With 40 lit rooms the shader gets a maximum lit index of 39. BuildingLights advances
        // roomIndexOffset on each flicker tick.
        shader.setUniformInt("uMaxLitRoomIndex", litRoomCount - 1)
        shader.setUniformInt("uRoomIndexOffset", roomIndexOffset)
        run {
            // Elements 0 to 3 of the color transform go to uCtMultiply, and elements 4 to 7 go to
            // uCtAdd.
            val ct = sheetColorTransform
            shader.setUniform("uCtMultiply", floatArrayOf(ct[0], ct[1], ct[2], ct[3]), 1)
        }
        run {
            val ct = sheetColorTransform
            shader.setUniform("uCtAdd", floatArrayOf(ct[4], ct[5], ct[6], ct[7]), 1)
        }
        mesh.draw(vertices, indices, GLES20.GL_TRIANGLES)
    }

    /**
     * Copies v element by element; a v longer than sheetColorTransform throws.
     */
    fun setColorTransform2(v: FloatArray) {
        for (i in v.indices) {
            sheetColorTransform[i] = v[i]
        }
    }

    override fun toString(): String {
        return super.toString() + ", name=${name}"
    }

    companion object {

    }
}
