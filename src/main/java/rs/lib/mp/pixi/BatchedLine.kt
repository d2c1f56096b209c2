/*
 * Builds and draws a thick polyline as a strip of half-float quads, which can be smoothed and
 * textured. Each render rebuilds the vertex array from points, colors, thickness and subdivisions.
 * syncColors pads the colors, subdivide inserts interpolated points, and buildVertices writes four
 * vertices per segment, shifting segment ends at joints so neighbouring quads meet. doInit loads
 * the batch shader, and doRender binds it, sets the model-view matrix, enables alpha blending and
 * passes the array to the mesh. Changes to the public fields show on the next frame without any
 * invalidation call.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.gl.core.Mesh
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.math.HalfFloatUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class BatchedLine(
    val projector: Projection2,
    val container: DisplayObjectContainer,
    private val textured: kotlin.Boolean = false
) : GlDisplayObject() {
    /**
     * Interleaved vertex data: 12 halfs per vertex (position, uv, colour product, colour ratio),
     * 48 per segment. It is reallocated only when the segment count changes and is otherwise
     * overwritten in place.
     */
    private var vertices = ShortArray(0)
    private val mesh: Mesh = Mesh()
    var points: Array<Point2> = emptyArray()
    var colors: Array<Vec4> = emptyArray()
    var thickness: Float = 1.0f
    /**
     * Number of pieces each input segment is split into; 1 or less leaves the points unsmoothed.
     */
    var subdivisions: Int = 1
    /**
     * Optional mapping applied to every generated texture coordinate; when it returns null the
     * default (u, v) is kept.
     */
    var uvMapper: PointResolver? = null

    init {
        color = 0x315fba
        // Attribute order must match the 12-short layout buildVertices writes: position xy, uv,
        // the offset-times-colour vector, then the ratio vector.
        this.mesh.attributes.add(Pair(2, GlUtils.halfFloatType))
        this.mesh.attributes.add(Pair(2, GlUtils.halfFloatType))
        this.mesh.attributes.add(Pair(4, GlUtils.halfFloatType))
        this.mesh.attributes.add(Pair(4, GlUtils.halfFloatType))
    }

    private fun syncColors() {
        // Any length mismatch replaces every colour with opaque white, so colors must have exactly
        // as many entries as points to take effect.
        if (points.count() != colors.count()) {
            this.colors = Array(points.count()) { Vec4(1.0f, 1.0f, 1.0f, 1.0f) }
        }
    }

    /**
     * Each segment i yields subdivisions samples from MathUtil.interpolate over points i-1..i+2,
     * with neighbours clamped at the ends, followed by the last point. Example: 3 points with 4
     * subdivisions give (3-1)*4+1 = 9 points, at t = 0, .25, .5 and .75 per segment.
     */
    private fun subdivide(): Array<Point2> {
        if (subdivisions <= 1) {
            return points
        }
        val subdivided = Array((points.count() - 1) * subdivisions + 1) { Point2() }
        var index = 0
        for (i in 0..points.count() - 2) {
            val p0 = points[max(i - 1, 0)]
            val p1 = points[i]
            val p2 = points[i + 1]
            val p3 = points[min(i + 2, points.count() - 1)]
            for (j in 0..subdivisions - 1) {
                val t = j.toFloat() / subdivisions
                subdivided[index] = MathUtil.interpolate(p0, p1, p2, p3, t)
                index++
            }
        }
        subdivided[index] = points[points.count() - 1]
        return subdivided
    }

    private fun buildVertices() {
        // Fewer than two points produce an empty array, which doRender treats as nothing to draw.
        if (points.count() < 2) {
            vertices = ShortArray(0)
            return
        }
        syncColors()
        val ps = subdivide()
        if (vertices.count() != (ps.count() - 1) * 12 * 4) {
            vertices = ShortArray((ps.count() - 1) * 12 * 4)
        }
        // The first four components, with alpha applied only to the fourth, are multiplied per
        // vertex by the point colour; the last four are written unchanged as the second colour
        // attribute.
        val ct = requestColorTransform()
        val ctOffset = Vec4(ct[0], ct[1], ct[2], ct[3] * alpha)
        val ctRatio = Vec4(ct[4], ct[5], ct[6], ct[7])
        // Shift along the segment carried over from the previous corner
        var offN = 0.0f
        for (i in 0..ps.count() - 2) {
            val p0 = ps[i]
            val p1 = ps[i + 1]
            val seg = p1.minus(p0).normalize()
            // Normal of the segment; the quad spans p ± w, so it is 2 × thickness wide.
            val bn = Point2(seg.data[1], -seg.data[0])
            val w = bn.times(thickness)
            // Pushes the start edge forward along this segment by the previous joint's offset,
            // matching the pullback applied to the previous quad's end.
            val startOff = seg.times(offN)
            // Maps a subdivided segment to an original point index. With 4 subdivisions, segments
            // 4 to 7 all run from colors[1] to colors[2], so every piece of one original segment
            // repeats the same ramp.
            val cIndex = (i + 0) / subdivisions
            // 48 halfs = 4 vertices of 12, in the order start −w, start +w, end −w, end +w.
            val index = i * 48
            // Default v is the segment index over the segment count, so texture runs 0..1 by point
            // count, not by length. u is 0 on the −w side and 1 on the +w side.
            var pa = Point2(0.0f, i.toFloat() / (ps.count() - 1))
            uvMapper?.resolve(pa)?.let { uv -> pa = uv }
            var pb = Point2(1.0f, i.toFloat() / (ps.count() - 1))
            uvMapper?.resolve(pb)?.let { uv -> pb = uv }
            val pc = p0.minus(w).plus(startOff)
            val pd = p0.plus(w).plus(startOff)
            this.vertices.set(index, HalfFloatUtil.toHalf(pc.data[0]))
            this.vertices.set(index + 1, HalfFloatUtil.toHalf(pc.data[1]))
            this.vertices.set(index + 2, HalfFloatUtil.toHalf(pa.data[0]))
            this.vertices.set(index + 3, HalfFloatUtil.toHalf(pa.data[1]))
            val rA = Vec4(
                ctOffset.data[0] * this.colors[cIndex].data[0],
                ctOffset.data[1] * this.colors[cIndex].data[1],
                ctOffset.data[2] * this.colors[cIndex].data[2],
                ctOffset.data[3] * this.colors[cIndex].data[3]
            )
            this.vertices.set(index + 4, HalfFloatUtil.toHalf(rA.data[0]))
            this.vertices.set(index + 5, HalfFloatUtil.toHalf(rA.data[1]))
            this.vertices.set(index + 6, HalfFloatUtil.toHalf(rA.data[2]))
            this.vertices.set(index + 7, HalfFloatUtil.toHalf(rA.data[3]))
            this.vertices.set(index + 8, HalfFloatUtil.toHalf(ctRatio.data[0]))
            this.vertices.set(index + 9, HalfFloatUtil.toHalf(ctRatio.data[1]))
            this.vertices.set(index + 10, HalfFloatUtil.toHalf(ctRatio.data[2]))
            this.vertices.set(index + 11, HalfFloatUtil.toHalf(ctRatio.data[3]))
            this.vertices.set(index + 12, HalfFloatUtil.toHalf(pd.data[0]))
            this.vertices.set(index + 13, HalfFloatUtil.toHalf(pd.data[1]))
            this.vertices.set(index + 14, HalfFloatUtil.toHalf(pb.data[0]))
            this.vertices.set(index + 15, HalfFloatUtil.toHalf(pb.data[1]))
            val rB = Vec4(
                ctOffset.data[0] * this.colors[cIndex].data[0],
                ctOffset.data[1] * this.colors[cIndex].data[1],
                ctOffset.data[2] * this.colors[cIndex].data[2],
                ctOffset.data[3] * this.colors[cIndex].data[3]
            )
            this.vertices.set(index + 16, HalfFloatUtil.toHalf(rB.data[0]))
            this.vertices.set(index + 17, HalfFloatUtil.toHalf(rB.data[1]))
            this.vertices.set(index + 18, HalfFloatUtil.toHalf(rB.data[2]))
            this.vertices.set(index + 19, HalfFloatUtil.toHalf(rB.data[3]))
            this.vertices.set(index + 20, HalfFloatUtil.toHalf(ctRatio.data[0]))
            this.vertices.set(index + 21, HalfFloatUtil.toHalf(ctRatio.data[1]))
            this.vertices.set(index + 22, HalfFloatUtil.toHalf(ctRatio.data[2]))
            this.vertices.set(index + 23, HalfFloatUtil.toHalf(ctRatio.data[3]))
            // confusing, but technically correct, as + 1 refers to end of current seg
            val off = if (i < ps.count() - 2) {
                val corner = seg.plus(ps[i + 2].minus(ps[i + 1]).normalize()).normalize()
                val cOnR = (seg.data[0] * corner.data[1] - seg.data[1] * corner.data[0]) / max(seg.data[0] * corner.data[0] + seg.data[1] * corner.data[1], 0.000001f)
                val cOnRS = min(abs(cOnR), 1.0f)
                offN = thickness * cOnRS
                seg.times(offN)
            } else {
                Point2()
            }
            // Both end vertices move back by the same amount along seg; the last segment gets no
            // pullback.
            val pe = ps[i + 1].minus(w).minus(off)
            var pf = Point2(0.0f, (i + 1).toFloat() / (ps.count() - 1))
            uvMapper?.resolve(pf)?.let { uv -> pf = uv }
            this.vertices.set(index + 24, HalfFloatUtil.toHalf(pe.data[0]))
            this.vertices.set(index + 25, HalfFloatUtil.toHalf(pe.data[1]))
            this.vertices.set(index + 26, HalfFloatUtil.toHalf(pf.data[0]))
            this.vertices.set(index + 27, HalfFloatUtil.toHalf(pf.data[1]))
            // End vertices take the colour of the next original point.
            val rC = Vec4(
                ctOffset.data[0] * this.colors[cIndex + 1].data[0],
                ctOffset.data[1] * this.colors[cIndex + 1].data[1],
                ctOffset.data[2] * this.colors[cIndex + 1].data[2],
                ctOffset.data[3] * this.colors[cIndex + 1].data[3]
            )
            this.vertices.set(index + 28, HalfFloatUtil.toHalf(rC.data[0]))
            this.vertices.set(index + 29, HalfFloatUtil.toHalf(rC.data[1]))
            this.vertices.set(index + 30, HalfFloatUtil.toHalf(rC.data[2]))
            this.vertices.set(index + 31, HalfFloatUtil.toHalf(rC.data[3]))
            this.vertices.set(index + 32, HalfFloatUtil.toHalf(ctRatio.data[0]))
            this.vertices.set(index + 33, HalfFloatUtil.toHalf(ctRatio.data[1]))
            this.vertices.set(index + 34, HalfFloatUtil.toHalf(ctRatio.data[2]))
            this.vertices.set(index + 35, HalfFloatUtil.toHalf(ctRatio.data[3]))
            val pg = ps[i + 1].plus(w).minus(off)
            var ph = Point2(1.0f, (i + 1).toFloat() / (ps.count() - 1))
            uvMapper?.resolve(ph)?.let { uv -> ph = uv }
            this.vertices.set(index + 36, HalfFloatUtil.toHalf(pg.data[0]))
            this.vertices.set(index + 37, HalfFloatUtil.toHalf(pg.data[1]))
            this.vertices.set(index + 38, HalfFloatUtil.toHalf(ph.data[0]))
            this.vertices.set(index + 39, HalfFloatUtil.toHalf(ph.data[1]))
            val rD = Vec4(
                ctOffset.data[0] * this.colors[cIndex + 1].data[0],
                ctOffset.data[1] * this.colors[cIndex + 1].data[1],
                ctOffset.data[2] * this.colors[cIndex + 1].data[2],
                ctOffset.data[3] * this.colors[cIndex + 1].data[3]
            )
            this.vertices.set(index + 40, HalfFloatUtil.toHalf(rD.data[0]))
            this.vertices.set(index + 41, HalfFloatUtil.toHalf(rD.data[1]))
            this.vertices.set(index + 42, HalfFloatUtil.toHalf(rD.data[2]))
            this.vertices.set(index + 43, HalfFloatUtil.toHalf(rD.data[3]))
            this.vertices.set(index + 44, HalfFloatUtil.toHalf(ctRatio.data[0]))
            this.vertices.set(index + 45, HalfFloatUtil.toHalf(ctRatio.data[1]))
            this.vertices.set(index + 46, HalfFloatUtil.toHalf(ctRatio.data[2]))
            this.vertices.set(index + 47, HalfFloatUtil.toHalf(ctRatio.data[3]))
        }
    }

    override fun doDispose() {
        if (isGlInitialized) {
            // Mesh resources are released only if GL setup ran.
            this.mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        // The NOTEX define is passed only for untextured lines.
        this.shader = this.renderer.glState.loadShader(
            renderer,
            "shaders/render_batch.glsl",
            if (textured) emptySet() else setOf("NOTEX")
        )
        buildVertices()
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return
        // Rebuilt every frame, so edits to points, colours, thickness or the colour transform need
        // no separate invalidation.
        buildVertices()
        if (vertices.size == 0) return
        val shader = requireShader()
        shader.bind()
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Vertex count is the number of shorts over 12, four per segment.
        this.mesh.draw(vertices, vertices.size / 12)
    }

    fun clear() {
        // Clearing both keeps stale colours from surviving; the next build then produces an empty
        // array.
        this.points = emptyArray()
        this.colors = emptyArray()
    }

    companion object {
    }
}
