/*
 * Draws a polygon from points. Each vertex carries a position, a texture coordinate resolved
 * through mapper, and the color multiplier and offset from the color transform, packed as twelve
 * shorts. The vertex data is rebuilt on every render and drawn as an indexed mesh. The mapper's
 * texture is bound to unit 0 and disposed along with the batch.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4

class PolygonBatch: GlDisplayObject() {

    companion object

    /**
     * Twelve shorts per point (3 * 2 * 2): x, y, u, v, four multiplier values and four offset
     * values.
     */
    private var vertexData = ShortArray(0)

    private val mesh = Mesh()

    /**
     * When null, every vertex gets the texture coordinate (0,0) and no texture is bound.
     */
    var mapper: PointResolver? = null

    /**
     * Vertex positions
     */
    var points: Array<Point2> = Array(0) { Point2(0f, 0f) }

    /**
     * Points resolved through the mapper into texture coordinates
     */
    var mappedPoints: Array<Point2> = Array(0) { Point2(0f, 0f) }

    init {
        color = 0x317eba
        mesh.maxIndices = 3 * 2
        mesh.attributes.add(Pair(2, GlUtils.halfFloatType))
        mesh.attributes.add(Pair(2, GlUtils.halfFloatType))
        // The attribute sizes 2+2+4+4 add up to twelve, matching the per-point stride written in
        // updateVertices.
        mesh.attributes.add(Pair(4, GlUtils.halfFloatType))
        mesh.attributes.add(Pair(4, GlUtils.halfFloatType))
    }

    private fun updateVertices() {
        // At least three points are required, otherwise an IllegalStateException is thrown, which
        // can already happen in doInit on the first render.
        check (points.size > 2)
        // Only a length mismatch replaces mappedPoints with zero points; otherwise the caller's
        // values stay. The mapper resolves mappedPoints[i], not points[i].
        if (points.size != this.mappedPoints.size) {
            mappedPoints = Array(points.size) { Point2(0f, 0f) }
        }
        val colorTransform = requestColorTransform()
        // The alpha multiplier uses this object's own alpha, not worldAlpha.
        val multiplier = Vec4(colorTransform[0], colorTransform[1], colorTransform[2], colorTransform[3] * alpha)
        val offset = Vec4(colorTransform[4], colorTransform[5], colorTransform[6], colorTransform[7])
        var offset2: Int
        // Four points give 48 shorts; the array is reallocated only when that count changes.
        val vertexCount = points.size * 3 * 2 * 2
        if (vertexData.size != vertexCount) vertexData = ShortArray(vertexCount)
        for (i in points.indices) {
            offset2 = i * 3 * 2 * 2
            val point2 = mapper?.resolve(mappedPoints[i]) ?: Point2(0f, 0f)
            vertexData[offset2++] = MathUtil.toShort(points[i][0])
            vertexData[offset2++] = MathUtil.toShort(points[i][1])
            vertexData[offset2++] = MathUtil.toShort(point2[0])
            vertexData[offset2++] = MathUtil.toShort(point2[1])
            vertexData[offset2++] = MathUtil.toShort(multiplier[0])
            vertexData[offset2++] = MathUtil.toShort(multiplier[1])
            vertexData[offset2++] = MathUtil.toShort(multiplier[2])
            vertexData[offset2++] = MathUtil.toShort(multiplier[3])
            vertexData[offset2++] = MathUtil.toShort(offset[0])
            vertexData[offset2++] = MathUtil.toShort(offset[1])
            vertexData[offset2++] = MathUtil.toShort(offset[2])
            vertexData[offset2++] = MathUtil.toShort(offset[3])
        }
    }

    public override fun doDispose() {
        if (isGlInitialized) {
            mapper?.texture?.dispose()
            mesh.dispose()
        }
        super.doDispose()
    }

    public override fun doInit() {
        shader = renderer.glState.createShader(renderer, "shaders/render_batch.glsl")
        updateVertices()
    }

    public override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return
        updateVertices()
        val shader = this.requireShader()
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Unlike CircleShape, the source color is scaled by its alpha here, because the vertex
        // colors are not premultiplied.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        mapper?.texture?.bindToUnit(0)
        // vertexData.size / 12 gives the point count back, so 48 shorts draw 4 vertices.
        mesh.drawIndexed(vertexData, vertexData.size / (3 * 2 * 2))
    }
}
