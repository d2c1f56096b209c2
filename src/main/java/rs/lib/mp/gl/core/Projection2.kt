/*
 * Maps between screen coordinates and a world of ground x, height y and depth z using a
 * perspective model. projectX scales x by focalLength / z around offset, and applyScale undoes
 * that. projectY pulls heights toward pivot and shifts them by originX, and unprojectY inverts it.
 * Turning scale or perspective off, or a NaN focalLength, makes the matching mappings return their
 * input. setPerspective and setFocalFromSize work out focalLength, and in the first case pivot,
 * from frame sizes.
 */
package rs.lib.mp.gl.core

import rs.core.FloatRange
import rs.core.event.FunctionSignal
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3

open class Projection2 {
    private var focalLength: Float = 0f
    private var scaleEnabled: Boolean = true
    private var perspectiveEnabled = true
    private var pivot: Float = 0f
    private var offset: Float = 0f
    private var originX: Float = 0f
    private var fixedScale: Float = 0f

    @JvmField
    var changeEvent = FunctionSignal<Any?>()

    /** Releases what a subclass holds; its owner calls it once it is done with the projection. */
    open fun dispose() = Unit

    @JvmField
    var zoom = 1f

    val scale: Float
        get() {
            // For example, fixedScale 500 with focalLength 250 gives 2; a fixedScale of 0 or NaN
            // gives 1.
            if (!this.fixedScale.isNaN() && this.fixedScale != 0f) {
                return this.fixedScale / this.focalLength
            }

            return 1.0f
        }

    fun getFixedScale(): Float {
        return this.fixedScale
    }

    fun applyScale(value: Float, depth: Float): Float {
        if (!this.scaleEnabled || this.focalLength.isNaN()) return value

        // This is the inverse of projectX at the same depth: applyScale(projectX(x, z), z) returns
        // x.
        return ((value - this.offset) * depth / this.focalLength)
    }

    fun screenToWorld(screenPos: Point2): Point2 {
        // Screen y alone fixes the depth through getDepthScale, and screen x is then unscaled at
        // that depth.
        val z = this.getDepthScale(screenPos.values()[1])
        val x = this.applyScale(screenPos.values()[0], z)
        return Point2(x, z)
    }

    fun screenToWorldY(screenY: Float, worldZ: Float): Float {
        if (!this.perspectiveEnabled || this.focalLength.isNaN()) return screenY

        val shiftedY = screenY - this.originX

        // For example, with focalLength 100, pivot 50 and originX 0, screen y 150 at depth 2 gives
        // (200 + 5000) / 100 = 52.
        return (worldZ * (shiftedY - this.pivot) + this.pivot * this.focalLength) / this.focalLength
    }

    /** The screen y at depth [worldZ] that screenToWorldY maps to [worldY] (its inverse). */
    fun worldToScreenY(worldY: Float, worldZ: Float): Float {
        if (!this.perspectiveEnabled || this.focalLength.isNaN()) return worldY

        return (worldY - this.pivot) * this.focalLength / worldZ + this.pivot + this.originX
    }

    fun getDepthScale(worldZ: Float): Float {
        // Takes a screen y; with focalLength 100, pivot 50 and originX 0, an input of 0 gives 100.
        // At originX + pivot the divisor is 0, and the float result is infinite or NaN.
        return -(this.focalLength * this.pivot) / (worldZ - this.originX - this.pivot)
    }

    fun getScaleAtDepth(z: Float): Float {
        // Depth 0 returns 1 instead of dividing.
        if (z == 0f) return 1f
        if (this.fixedScale == 0f) return this.focalLength / z

        return this.fixedScale / z
    }

    fun setFocalFromSize(frameWidth: Int, frameHeight: Int, fov: Float) {
        // For example, 1920 by 1080 with fov 1 gives about 1.78.
        this.focalLength = frameWidth * fov / frameHeight
    }

    fun setPerspective(frameHeight: Float, fov: Float, horizonOffset: Float, originOffset: Float) {
        // For example, height 100, fov 2, horizon 50 and origin 10 give focal -1000 / 300 ≈ -3.33
        // and pivot 200 / 5.33 = 37.5; when originOffset * horizonOffset equals frameHeight * fov,
        // the divisor is 0.
        val product = frameHeight * fov
        val denominator = originOffset * horizonOffset - product
        val focal = fov * originOffset * (horizonOffset - frameHeight) / denominator

        this.pivot = product / (fov - focal)
        this.focalLength = focal
    }

    /** The screen point of a ground point (x, z); see [worldToScreen]. */
    fun project(worldPos: Point2): Point2 = worldToScreen(worldPos)

    /** The ground point (x, z) under a screen point; see [screenToWorld]. */
    fun unproject(screenPos: Point2): Point2 = screenToWorld(screenPos)

    fun worldToScreen(worldPos: Point2): Point2 {
        val screenX = projectX(worldPos.values()[0], worldPos.values()[1])

        // Ground points are projected at height 0.
        return Point2(screenX, this.projectY(0f, worldPos.values()[1]))
    }

    fun vec3WorldToScreen(worldPos: Vec3): Point2 {
        val screenX = projectX(worldPos.values()[0], worldPos.values()[2])

        return Point2(screenX, this.projectY(worldPos.values()[1], worldPos.values()[2]))
    }

    fun deltaToScreen(deltaXy: Point2, depth: Float): Point2 {
        // Taking differences cancels the offset, originX and pivot terms; with both modes on, this
        // leaves dx * focalLength / depth and dy * focalLength / depth.
        return Point2(
                this.projectX(deltaXy.values()[0], depth) - this.projectX(0f, depth),
                this.projectY(deltaXy.values()[1], depth) - this.projectY(0f, depth))
    }

    fun projectX(x: Float, z: Float): Float {
        if (!this.scaleEnabled || this.focalLength.isNaN()) return x

        return (this.offset + x * this.focalLength / z)
    }

    fun projectRange(xRange: FloatRange, y: Float, z: Float): FloatRange {
        return FloatRange(projectAndScale(xRange.start, y, z), projectAndScale(xRange.end, y, z))
    }

    fun projectAndScale(x: Float, y: Float, z: Float): Float {
        // Projects at depth y and then unscales at depth z, which gives x * z / y; for example, x
        // 10, y 2 and z 4 give 20.
        return applyScale(projectX(x, y), z)
    }

    open fun projectY(y: Float, z: Float): Float {
        if (!this.perspectiveEnabled) return y
        if (z == 0f) return y
        if (this.focalLength.isNaN()) return y

        // The result equals y * focalLength / z + pivot * (z - focalLength) / z + originX, which
        // is linear in y; for example, pivot 50, focalLength 100, y 0 and depth 200 give 25 plus
        // originX.
        val r2 = (this.pivot - y) * (z - this.focalLength) / z

        return this.originX + y + r2
    }

    /**
     * Inverts projectY at the same depth: the height y that projectY(y, z) maps to screenY.
     */
    fun unprojectY(screenY: Float, z: Float): Float {
        // This relies on projectY being linear in y at a fixed depth, which an override has to
        // keep.
        val y0 = projectY(0f, z)
        return (screenY - y0) / (projectY(1f, z) - y0)
    }

    /** The world y that shows [height] screen units above the ground (y 0) at depth [z]. */
    fun heightToWorldY(height: Float, z: Float): Float = unprojectY(projectY(0f, z) - height, z)

    fun setPivot(value: Float) {
        this.pivot = value
    }

    fun setFocalLength(value: Float) {
        this.focalLength = value
    }

    fun setFixedScale(value: Float) {
        this.fixedScale = value
    }

    fun setOffset(value: Float) {
        this.offset = value
    }

    fun setOriginX(value: Float) {
        this.originX = value
    }

    fun setScaleEnabled(value: Boolean) {
        this.scaleEnabled = value
    }

    fun setPerspectiveEnabled(value: Boolean) {
        this.perspectiveEnabled = value
    }
}
