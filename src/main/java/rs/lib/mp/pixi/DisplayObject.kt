/*
 * Base node of a 2D scene tree. It holds local position, rotation, scale, pivot, alpha,
 * visibility, enabled state, clip rectangle and color transform, and derives world values from
 * them by combining with the parent chain. Setters store a value only when it differs (floats by
 * at least EPS) and then only mark the matching world value stale. The getters worldTransform,
 * worldAlpha, isWorldVisible and worldClipRect recompute on read from the parent's world value, so
 * a read can walk up to the root. World matrices are 3x3 arrays read as a, b, tx, c, d, ty in
 * indices 0 to 5, and the point, rectangle and hit-test conversions use them. The lifecycle calls
 * afterAdded, afterRemoved, motion, dispose and the stageRoot setter run the empty do* hooks and
 * fire signals that are created lazily.
 */
package rs.lib.mp.pixi

import rs.core.App
import rs.core.Property
import rs.core.event.FunctionSignal
import rs.core.event.UnitSignal
import rs.core.severe
import rs.core.thread.ThreadHost
import rs.core.util.HashUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3

open class DisplayObject {

    companion object {
        /**
         * Smallest change a float setter treats as real: setting x from 0 to 1e-9 is ignored, and
         * nothing is invalidated.
         */
        const val EPS = 1.0e-8f

        /**
         * Values for coordinateSpace. Anything other than COORDINATE_SPACE_LOCAL makes
         * updateWorldTransform compose with the grandparent's world matrix instead of the
         * parent's.
         */
        const val COORDINATE_SPACE_LOCAL = 0
        const val COORDINATE_SPACE_PARENT = 1
    }

    @JvmField
    var data: Any? = null
    /**
     * These signal backing fields stay null until the matching public getter is first read, so
     * firing them does nothing when nobody has subscribed.
     */
    private var _onAdded: UnitSignal? = null
    private var _onRemoved: UnitSignal? = null
    private var _onAddedToStage: UnitSignal? = null
    private var _onRemovedFromStage: UnitSignal? = null
    private var _onWorldTransformChange: UnitSignal? = null
    private var _onMotion: FunctionSignal<TouchEvent>? = null
    @JvmField
    var parent: DisplayObjectContainer? = null

    var stage: PixiStage? = null

    /**
     * Fills the shared color transform by zeroing entries 0 to 2, setting entry 3 to 1, putting
     * the Vec3(color) components in entries 4 to 6 and zeroing entry 7. It is the mirror image of
     * multColor.
     */
    open var color = 0
        set(color) {
            if (field == color) return
            field = color
            val array = requestColorTransform()
            val c = Vec3(color)
            array[0] = 0f
            array[1] = 0f
            array[2] = 0f
            array[3] = 1f
            array[4] = c.values[0]
            array[5] = c.values[1]
            array[6] = c.values[2]
            array[7] = 0f
            updateColorTransform()
        }

    /**
     * Writes the same eight entries as color the other way round: the Vec3 components go to
     * entries 0 to 2 and entries 4 to 7 are zeroed. Each of the two setters rewrites all eight
     * entries.
     */
    open var multColor = 0xffffff
        set(source) {
            if (field == source) return
            field = source
            val array = requestColorTransform()
            val c = Vec3(source)
            array[0] = c.values[0]
            array[1] = c.values[1]
            array[2] = c.values[2]
            array[3] = 1f
            array[4] = 0f
            array[5] = 0f
            array[6] = 0f
            array[7] = 0f
            updateColorTransform()
        }


    /**
     * Position in the parent's space; it is the spot where the pivot point lands, see
     * updateWorldTransform.
     */
    open var x = 0.0f
        set(x) {
            if (Math.abs(x - this.x) < EPS) return
            field = x
            invalidateTransform()
        }

    open var y = 0.0f
        set(y) {
            if (Math.abs(y - this.y) < EPS) return
            field = y
            invalidateTransform()
        }


    /**
     * Local-space clip rectangle. When it is null, only the parent's world clip applies, if there
     * is one; see updateWorldClipRect.
     */
    var clipRect: Rect2? = null
        set(clipRect) {
            if (this.clipRect == clipRect) return
            field = clipRect
            invalidateWorldClipRect()
        }

    /**
     * severe reports a NaN. If severe returns, the NaN still passes the EPS test, because any
     * comparison with NaN is false, so it is stored and invalidates world alpha.
     */
    open var alpha = 1.0f
        set(value) {
            if (value.isNaN()) {
                severe("NaN alpha")
            }
            if (Math.abs(value - field) < EPS) return
            field = value
            invalidateWorldAlpha()
        }

    /**
     * Only marks this object's world visibility stale; updateWorldVisible does the combining with
     * ancestors.
     */
    open var isVisible: Boolean = true
        set(value) {
            if (isVisible == value) return
            field = value
            invalidateWorldVisible()
        }

    @JvmField
    var buttonMode: Boolean = false

    open var distanceMeters: Float = Float.NaN

    @JvmField
    protected var isRenderable: Boolean = false

    @JvmField
    var mask: DisplayObject? = null

    var isHit: Boolean = false

    /**
     * Unlike visibility, the enabled state is pushed at once through updateWorldEnabled instead of
     * being marked invalid.
     */
    open var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            updateWorldEnabled()
        }


    open var pseudoZ = Float.NaN

    var coordinateSpace = COORDINATE_SPACE_LOCAL

    open var compositeColorTransform: FloatArray? = null
        protected set


    protected var isWorldVisibleInvalid = true
    /**
     * Read lazily: when the invalid flag is set, the getter recomputes from the parent's own
     * isWorldVisible, which may recurse up the tree.
     */
    var isWorldVisible: Boolean = true
        get() {
            if (isWorldVisibleInvalid) updateWorldVisible()
            return field
        }

    /**
     * Reused by every update and handed out by worldClipRect, so a caller holds this live instance
     * and sees later recomputations.
     */
    private val _worldClipRect = Rect2(0f, 0f, 0f, 0f)

    @JvmField
    protected var isWorldClipRectInvalid: Boolean = true

    /**
     * Row-major 3x3 world matrix. It is identity until first computed and is then overwritten in
     * place.
     */
    @JvmField
    protected val _worldTransform = MatrixUtils.identity3x3()

    @JvmField
    protected var isWorldTransformInvalid: Boolean = true

    /**
     * Rotation in radians, as passed to Math.sin and Math.cos in updateWorldTransform.
     */
    var rotation = 0f
        set(value) {
            if (Math.abs(value - this.rotation) < EPS) return
            field = value
            invalidateTransform()
        }

    open var scaleX = 1.0f
        set(value) {
            if (Math.abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }

    open var scaleY = 1.0f
        set(value) {
            if (Math.abs(value - field) < EPS) return
            field = value
            invalidateTransform()
        }

    /**
     * Reads only scaleX, so after scaleX = 2 and scaleY = 3 it returns 2. Writing sets both axes.
     */
    open var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }

    /**
     * Local point that is placed at (x, y); rotation and scale turn around it.
     */
    var pivotX = 0f
        set(pivotX) {
            if (Math.abs(pivotX - field) < EPS) return
            field = pivotX
            invalidateTransform()
        }

    var pivotY = 0f
        set(pivotY) {
            if (Math.abs(pivotY - field) < EPS) return
            field = pivotY
            invalidateTransform()
        }

    /**
     * Six values in world-matrix layout (a, b, tx, c, d, ty) that replace x, y, rotation, scale
     * and pivot while non-null. The setter always invalidates, even for the same array, so after
     * editing the array in place, assign it again or call customTransformUpdated.
     */
    var customTransform: FloatArray? = null
        set(customTransform) {
            field = customTransform
            customTransformUpdated()
        }


    /**
     * When true, the parent's matrix is replaced by identity and the parent's world clip is not
     * intersected, so the local matrix becomes the world matrix.
     */
    var toIgnoreParentWorldTransform: Boolean = false

    private var _worldAlpha = 1f
    @JvmField
    protected var isWorldAlphaInvalid = true


    /**
     * Cached result of updateWorldEnabled; it does not refresh by itself when an ancestor changes.
     */
    open var isWorldEnabled: Boolean = true

    /**
     * Local-space rectangle that hitTest checks. The setter calls doAfterHitRectChange on every
     * assignment, including the same value.
     */
    var hitRect: Rect2? = null
        set(hitRect) {
            field = hitRect
            doAfterHitRectChange()
        }

    /**
     * Gate for doFrameUpdate; it is false by default.
     */
    @JvmField
    protected var isFrameUpdateEnabled: Boolean = false
    open var isDisposed: Boolean = false
        protected set

    /**
     * Keeps nameHash in step with the name: null gives 0u, and any other name gives its
     * HashUtil.hash value.
     */
    var name: String? = null
        set(name) {
            field = name
            nameHash = if (name == null) 0u else HashUtil.hash(name)
        }

    var nameHash: UInt = 0u
        private set


    /**
     * doSetInteractive runs only when the value actually changes.
     */
    var isInteractive = false
        set(value) {
            if (field == value) return
            field = value
            doSetInteractive(value)
        }


    /**
     * Stays null until the color setters, setColorLight or setColorTransform obtain it through
     * requestColorTransform.
     */
    @JvmField
    protected var _colorTransform: FloatArray? = null

    @JvmField
    protected var isColorTransformInvalid: Boolean = false

    val threadController: ThreadHost

    /**
     * Construction fails with IllegalStateException unless App has a current controller.
     * frameUpdate and the stageRoot setter later start this same controller.
     */
    init {
        threadController = checkNotNull(App.currentControllerOrNull())
    }

    /**
     * Runs the subclass hook before listeners, so listeners see the state that doAdded set up. The
     * signal fires only if onAdded was ever read.
     */
    fun afterAdded() {
        doAdded()
        val signal = _onAdded
        signal?.fire()
    }

    fun afterRemoved() {
        doRemoved()
        val signal = _onRemoved
        signal?.fire()
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    fun customTransformUpdated() {
        invalidateTransform()
    }

    /**
     * isDisposed is set before doDispose, and removal from the parent comes after it. A second
     * call reports through severe; if that returns, the call only detaches from the parent without
     * running doDispose again.
     */
    open fun dispose() {
        if (isDisposed) {
            severe("DisplayObject() Attempt to dispose for the second time, name=$name")
            val parent = this.parent ?: return
            parent.removeChild(this)
            return
        }
        isDisposed = true
        doDispose()
        val parent = this.parent ?: return
        parent.removeChild(this)
    }

    /**
     * Maps the segment from (0,0) to (distance,0) and returns only the x difference of its ends.
     * With scale 2 and no rotation, 10 global becomes 5 local. Under rotation the y part is
     * dropped, so at 90 degrees the result is about 0.
     */
    fun distanceGlobalToLocal(distance: Float): Float {
        val p1 = Point2(0f, 0f)
        val p2 = Point2(distance, 0f)
        val lp1 = globalToLocal(p1, p1)
        val lp2 = globalToLocal(p2, p2)
        return lp2.values[0] - lp1.values[0]
    }

    /**
     * Forward version: with scaleX 2, 5 local gives 10 global. The translation cancels out because
     * both ends are mapped.
     */
    fun distanceLocalToGlobal(distance: Float): Float {
        val p1 = Point2(0f, 0f)
        val p2 = Point2(distance, 0f)
        val gp1 = localToGlobal(p1, p1)
        val gp2 = localToGlobal(p2, p2)
        return gp2.values[0] - gp1.values[0]
    }

    open fun dragged() {}

    /**
     * Every setter of x, y, rotation, scale and pivot goes through here, which also marks the
     * world clip rect stale.
     */
    private fun invalidateTransform() {
        invalidateWorldTransform(false)
    }

    /**
     * Combines the parent's world clip with this object's own clip. If the parent clip has
     * positive area and the parent is not ignored, a null own clip copies the parent's rectangle.
     * Otherwise the own clip is taken to global space as a bounding box and intersected with it:
     * parent (0,0,100,100) and own (50,50,100,100) give (50,50,50,50). Without a usable parent
     * clip, the own clip is used alone or the rect is zeroed. With no parent, the rect is left
     * unchanged and only the flag is cleared.
     */
    private fun updateWorldClipRect() {
        if (!isWorldClipRectInvalid) return
        val parent: DisplayObjectContainer? = this.parent
        val clipRect = this.clipRect
        if (parent != null) {
            val parentWorldClipRect = parent.worldClipRect
            if (parentWorldClipRect.area > 0f && !toIgnoreParentWorldTransform) {
                if (clipRect == null) {
                    _worldClipRect.x = parentWorldClipRect.x
                    _worldClipRect.y = parentWorldClipRect.y
                    _worldClipRect.width = parentWorldClipRect.width
                    _worldClipRect.height = parentWorldClipRect.height
                } else {
                    rectLocalToGlobal(clipRect, _worldClipRect)
                    val left = Math.max(parentWorldClipRect.x, _worldClipRect.x)
                    val top = Math.max(parentWorldClipRect.y, _worldClipRect.y)
                    val right = Math.min(parentWorldClipRect.x + parentWorldClipRect.width, _worldClipRect.x + _worldClipRect.width)
                    val bottom = Math.min(parentWorldClipRect.y + parentWorldClipRect.height, _worldClipRect.y + _worldClipRect.height)
                    _worldClipRect.x = left
                    _worldClipRect.y = top
                    // Rectangles that do not overlap produce a negative size here: parent
                    // (0,0,10,10) and own (20,0,5,5) give left 20 and right 10, so the width is
                    // -10.
                    _worldClipRect.width = right - left
                    _worldClipRect.height = bottom - top
                }
            } else {
                if (clipRect != null) {
                    rectLocalToGlobal(clipRect, _worldClipRect)
                } else {
                    _worldClipRect.x = 0f
                    _worldClipRect.y = 0f
                    _worldClipRect.width = 0f
                    _worldClipRect.height = 0f
                }
            }
        }
        isWorldClipRectInvalid = false
    }

    /**
     * The object is visible in the world only if it and every ancestor are; reading
     * parent.isWorldVisible refreshes the parent first.
     */
    private fun updateWorldVisible() {
        if (!isWorldVisibleInvalid) return
        val parent: DisplayObject? = this.parent
        isWorldVisible = if (parent != null) isVisible && parent.isWorldVisible else isVisible
        isWorldVisibleInvalid = false
    }

    /**
     * Created on first read and kept. afterAdded fires it after doAdded.
     */
    val onAdded: UnitSignal
        get() {
            val signal = _onAdded
            if (signal != null) return signal

            val newSignal = UnitSignal()
            _onAdded = newSignal
            return newSignal
        }

    val onRemoved: UnitSignal
        get() {
            val signal = _onRemoved
            if (signal != null) return signal

            val newSignal = UnitSignal()
            _onRemoved = newSignal
            return newSignal
        }

    val onAddedToStage: UnitSignal
        get() {
            val signal = _onAddedToStage
            if (signal != null) return signal

            val newSignal = UnitSignal()
            _onAddedToStage = newSignal
            return newSignal
        }

    val onRemovedFromStage: UnitSignal
        get() {
            val signal = _onRemovedFromStage
            if (signal != null) return signal

            val newSignal = UnitSignal()
            _onRemovedFromStage = newSignal
            return newSignal
        }

    /**
     * Fired at the end of updateWorldTransform, so it fires when a read actually recomputes the
     * matrix, not when a setter runs.
     */
    val onWorldTransformChange: UnitSignal
        get() {
            val signal = _onWorldTransformChange
            if (signal != null) return signal

            val newSignal = UnitSignal()
            _onWorldTransformChange = newSignal
            return newSignal
        }

    /**
     * Fired by motion after doMotion, with the same TouchEvent.
     */
    val onMotion: FunctionSignal<TouchEvent>
        get() {
            val signal = _onMotion
            if (signal != null) return signal

            val newSignal = FunctionSignal<TouchEvent>()
            _onMotion = newSignal
            return newSignal
        }

    /**
     * doFrameUpdate runs only while isFrameUpdateEnabled is true.
     */
    open fun frameUpdate(time: Long) {
        threadController.start()
        if (isFrameUpdateEnabled) doFrameUpdate()
    }

    /**
     * The getter returns the internal array itself. The setter has the JVM name
     * assignColorTransform and goes through setColorTransform.
     */
    var colorTransform: FloatArray?
        get() = _colorTransform
        @JvmName("assignColorTransform")
        set(value) = setColorTransform(value)

    val isOnStage: Boolean
        get() = stage != null

    /**
     * Product of alpha along the parent chain, recomputed only while isWorldAlphaInvalid is set.
     */
    val worldAlpha: Float
        get() {
            if (isWorldAlphaInvalid) updateWorldAlpha()
            return _worldAlpha
        }

    val worldClipRect: Rect2
        get() {
            if (isWorldClipRectInvalid) updateWorldClipRect()
            return _worldClipRect
        }

    /**
     * Returns the internal array after refreshing it if stale; a later recomputation overwrites
     * the same array a caller holds.
     */
    val worldTransform: FloatArray
        get() {
            if (isWorldTransformInvalid) updateWorldTransform()
            return _worldTransform
        }


    /**
     * Inverts the world matrix by hand and tests the resulting local point. Only this object's own
     * isVisible is checked, not its ancestors'. Example: scale 2 with tx 10 maps global x 30 to
     * local (30 - 10) / 2 = 10. A zero scale gives a zero determinant and non-finite local
     * coordinates.
     */
    open fun globalHitTest(x: Float, y: Float): Boolean {
        return if (!isVisible) false else {
            val trCache = worldTransform
            val a = trCache[0]
            val b = trCache[1]
            val tx = trCache[2]
            val c = trCache[3]
            val d = trCache[4]
            val ty = trCache[5]
            val id = 1f / (a * d + -c * b)
            val localX = d * id * x - b * id * y + (b * ty - d * tx) * id
            val localY = a * id * y - c * id * x + (-ty * a + tx * c) * id
            this.hitTest(localX, localY)
        }
    }

    /**
     * In this class, hit testing is wanted only when hitRect is set.
     */
    open fun wantHitTest(): Boolean {
        return this.hitRect != null
    }

    fun globalToLocal(source: Point2, result: Point2? = null): Point2 {
        val r = result ?: Point2(0f, 0f)
        val tr = worldTransform
        val a = tr[0]
        val c = tr[3]
        val b = tr[1]
        val d = tr[4]
        val tx = tr[2]
        val ty = tr[5]
        val gx = source.values[0]
        val gy = source.values[1]
        // Applies the inverse matrix via the reciprocal of the determinant. Both source
        // values are read before r is written, so source may be passed as result.
        val id = 1f / (a * d - b * c)
        val dx = gx - tx
        val dy = gy - ty
        r.values[1] = (a * dy - c * dx) * id
        val rx = (d * dx - b * dy) * id
        r.values[0] = rx
        return r
    }

    /**
     * Same as passing null: a fresh Point2 is allocated for the result.
     */
    fun globalToLocal(source: Point2): Point2 = globalToLocal(source, null)

    /**
     * Takes local coordinates; with no hitRect there is no hit.
     */
    open fun hitTest(cursorX: Float, cursorY: Float): Boolean {
        val hitRect = this.hitRect
        return hitRect?.contains(cursorX, cursorY) ?: false
    }

    /**
     * The invalidate methods here only set flags; the matching getters do the work on the next
     * read.
     */
    open fun invalidateColorTransform() {
        isColorTransformInvalid = true
    }

    open fun invalidateWorldAlpha() {
        isWorldAlphaInvalid = true
    }

    open fun invalidateWorldClipRect() {
        isWorldClipRectInvalid = true
    }

    /**
     * The clip rect is marked too because it is derived from the world transform through
     * rectLocalToGlobal.
     */
    open fun invalidateWorldTransform(restoreDefault: Boolean) {
        isWorldTransformInvalid = true
        isWorldClipRectInvalid = true
    }

    open fun invalidateWorldVisible() {
        isWorldVisibleInvalid = true
    }

    /**
     * Applies gx = a*lx + b*ly + tx and gy = c*lx + d*ly + ty. Both source values are read before
     * any write, so source may be passed as result. Example: rotation pi/2 with no translation
     * maps (10, 0) to about (0, 10).
     */
    fun localToGlobal(source: Point2, result: Point2? = null): Point2 {
        val r = result ?: Point2(0f, 0f)
        val tr = this.worldTransform
        val a = tr[0]
        val c = tr[3]
        val b = tr[1]
        val d = tr[4]
        val tx = tr[2]
        val ty = tr[5]
        val lx = source.values[0]
        val ly = source.values[1]
        r.values[0] = a * lx + b * ly + tx
        r.values[1] = d * ly + c * lx + ty
        return r
    }

    fun localToGlobal(source: Point2): Point2 = localToGlobal(source, null)

    /**
     * Entry point for touch motion: the subclass hook runs first, then onMotion listeners if any
     * have subscribed.
     */
    fun motion(e: TouchEvent) {
        this.doMotion(e)
        val signal = this._onMotion
        signal?.fire(e)
    }

    /**
     * Maps only the top-left and bottom-right corners, so the result is a true box only without
     * rotation. With a rotated or mirrored transform, the width or height can come out negative.
     */
    fun rectGlobalToLocal(src: Rect2, result: Rect2? = null): Rect2 {
        val p1 = Point2(src.x, src.y)
        val p2 = Point2(src.x + src.width, src.y + src.height)
        val lp1 = globalToLocal(p1, p1)
        val lp2 = globalToLocal(p2, p2)
        if (result == null)
            return Rect2(lp1.values[0], lp1.values[1], lp2.values[0] - lp1.values[0], lp2.values[1] - lp1.values[1])
        result.x = lp1.values[0]
        result.y = lp1.values[1]
        result.width = lp2.values[0] - lp1.values[0]
        result.height = lp2.values[1] - lp1.values[1]
        return result
    }

    /**
     * Maps all four corners and takes their bounding box, so rotation grows the box instead of
     * flipping it. Example: with rotation pi/2 and no translation, (0,0,10,20) becomes about
     * (-20,0,20,10). The first corner replaces the 1e33 seeds.
     */
    fun rectLocalToGlobal(src: Rect2, result: Rect2? = null): Rect2 {
        val p = arrayOf(
                Point2(src.x, src.y),
                Point2(src.x + src.width, src.y),
                Point2(src.x, src.y + src.height),
                Point2(src.x + src.width, src.y + src.height))

        val min = Point2(1e33f)
        val max = Point2(-1e33f)

        for (i in 0..3) {
            localToGlobal(p[i], p[i])
            min.values[0] = Math.min(p[i].values[0], min.values[0])
            min.values[1] = Math.min(p[i].values[1], min.values[1])
            max.values[0] = Math.max(p[i].values[0], max.values[0])
            max.values[1] = Math.max(p[i].values[1], max.values[1])
        }

        if (result == null)
            return Rect2(min.values[0], min.values[1], max.values[0] - min.values[0], max.values[1] - min.values[1])
        result.x = min.values[0]
        result.y = min.values[1]
        result.width = max.values[0] - min.values[0]
        result.height = max.values[1] - min.values[1]
        return result
    }

    /**
     * Does nothing when there is no parent.
     */
    fun removeFromParent() {
        parent?.removeChild(this)
    }

    /**
     * Creates the array with ColorUtil.createColorTransform on first use and keeps it. Callers
     * write into it and then call updateColorTransform.
     */
    fun requestColorTransform(): FloatArray {
        if (this._colorTransform == null) {
            this._colorTransform = ColorUtil.createColorTransform()
        }
        return checkNotNull(_colorTransform)
    }

    fun requireName(): String {
        return checkNotNull(name)
    }

    fun requireParent(): DisplayObjectContainer {
        return checkNotNull(parent)
    }

    /**
     * Throws IllegalStateException with its own message, whereas requireName and requireParent
     * rely on checkNotNull.
     */
    fun requireStage(): PixiStage {
        return stage ?: throw IllegalStateException("stage missing")
    }

    /**
     * Hands the shared array to ColorUtil.setLight, which is the same array the color and
     * multColor setters write, then notifies updateColorTransform.
     */
    fun setColorLight(color: Int) {
        val array = requestColorTransform()
        ColorUtil.setLight(array, color)
        updateColorTransform()
    }

    /**
     * Null drops the array entirely. Otherwise this object's array is created if needed and passed
     * with value to ColorUtil.copy. updateColorTransform is called in both cases.
     */
    fun setColorTransform(value: FloatArray?) {
        if (value == null) {
            _colorTransform = null
        } else {
            if (_colorTransform == null) {
                _colorTransform = ColorUtil.createColorTransform()
            }
            ColorUtil.copy(value, _colorTransform)
        }
        updateColorTransform()
    }

    /**
     * Example: alpha 0.5 under a parent whose worldAlpha is 0.4 gives 0.2. Reading
     * parent.worldAlpha refreshes the parent first.
     */
    protected fun updateWorldAlpha() {
        if (!isWorldAlphaInvalid) return
        val parent: DisplayObject? = this.parent
        if (parent != null)
            _worldAlpha = alpha * parent.worldAlpha
        else
            _worldAlpha = alpha
        isWorldAlphaInvalid = false
    }

    /**
     * Reads the parent's cached isWorldEnabled without refreshing it, so the parent has to be up
     * to date before this runs.
     */
    open fun updateWorldEnabled() {
        val parent: DisplayObject? = this.parent
        if (parent != null)
            isWorldEnabled = isEnabled && parent.isWorldEnabled
        else
            isWorldEnabled = isEnabled
    }

    /**
     * With no parent, the matrix is reset to identity and the method returns before clearing
     * isWorldTransformInvalid or firing onWorldTransformChange, so a parentless object repeats
     * this on every read.
     */
    protected open fun updateWorldTransform() {
        var parent = parent
        if (parent == null) {
            val tr = _worldTransform
            tr[0] = 1f
            tr[1] = 0f
            tr[2] = 0f
            tr[3] = 0f
            tr[4] = 1f
            tr[5] = 0f
            tr[6] = 0f
            tr[7] = 0f
            tr[8] = 1f
            return
        }

        // A non-local coordinate space skips one level and uses the grandparent's matrix; a
        // missing grandparent throws IllegalStateException.
        if (coordinateSpace != COORDINATE_SPACE_LOCAL) parent = parent.parent
        if (parent == null) throw IllegalStateException("Required value was null.")
        val parentWorldTransform = parent.worldTransform

        // get the parent world transform
        var pa = parentWorldTransform[0]
        var pb = parentWorldTransform[1]
        var pc = parentWorldTransform[3]
        var pd = parentWorldTransform[4]
        var ptx = parentWorldTransform[2]
        var pty = parentWorldTransform[5]

        if (toIgnoreParentWorldTransform) {
            pa = 1f
            pb = 0f
            pc = 0f
            pd = 1f
            ptx = 0f
            pty = 0f
        }

        val a: Float
        val b: Float
        val c: Float
        val d: Float
        val tx: Float
        val ty: Float

        val customTransform = this.customTransform
        if (customTransform != null) {
            val tr = customTransform
            a = tr[0]
            b = tr[1]
            tx = tr[2]
            c = tr[3]
            d = tr[4]
            ty = tr[5]
        } else {
            // Local matrix from rotation and scale; sin and cos are skipped for zero rotation.
            var sr = 0f
            var cr = 1f
            val rotation = this.rotation
            if (rotation != 0f) {
                sr = Math.sin(rotation.toDouble()).toFloat()
                cr = Math.cos(rotation.toDouble()).toFloat()
            }

            a = cr * scaleX
            b = -sr * scaleY
            c = sr * scaleX
            d = cr * scaleY
            // The translation puts the pivot at (x, y): local (pivotX, pivotY) maps to a*pivotX +
            // b*pivotY + tx = x. Example: pivotX 10, scaleX 2 and x 50 give tx 30, and 2*10 + 30 =
            // 50.
            tx = this.x - pivotX * a - pivotY * b
            ty = this.y - pivotY * d - pivotX * c
        }

        val tr = _worldTransform
        // Matrix mult
        tr[0] = pa * a + pb * c
        tr[1] = pa * b + pb * d
        tr[2] = pa * tx + pb * ty + ptx
        tr[3] = a * pc + c * pd
        tr[4] = b * pc + d * pd
        tr[5] = pc * tx + pd * ty + pty
        // The flag is cleared before firing, so listeners that read worldTransform get this result
        // without a recursive update.
        isWorldTransformInvalid = false
        val signal = _onWorldTransformChange
        signal?.fire()
    }

    /**
     * Empty here; it is called after every color transform change.
     */
    open fun updateColorTransform() {}

    // Called after hitRect has changed
    protected open fun doAfterHitRectChange() {}

    protected open fun doAdded() {}

    protected open fun doRemoved() {}

    protected open fun doDispose() {}

    /**
     * True only while doStageAdded and onAddedToStage run.
     */
    protected var isAddingToStage = false

    /**
     * Adding sets stageRoot and stage before doStageAdded and the signal. Removing fires the
     * signal and doStageRemoved while stage is still set, then clears both. The same root,
     * compared by identity, is ignored, and switching straight between two non-null roots runs
     * only the adding branch.
     */
    open var stageRoot: PixiStage? = null
        set(root) {
            threadController.start()
            val r = stageRoot
            if (r === root) return
            if (root != null) {
                // set as stage root
                field = root
                stage = root
                isAddingToStage = true
                doStageAdded()
                val signal = _onAddedToStage
                signal?.fire()
                isAddingToStage = false
            } else {
                val signal = _onRemovedFromStage
                signal?.fire()
                doStageRemoved()
                field = null
                stage = null
            }
        }

    protected open fun doStageAdded() {}

    protected open fun doStageRemoved() {}

    protected open fun doFrameUpdate() {}


    protected open fun doMotion(e: TouchEvent) {}

    protected open fun doSetInteractive(value: Boolean) {}

    /**
     * Property view of x. A write accepts any Number, converts it to Float and goes through the x
     * setter, so the EPS check and invalidation apply.
     */
    val xWrapper: Property = object : Property() {
        override fun writeValue(value: Any?) {
            writeFloat((value as Number).toFloat())
        }

        override fun readValue(): Float {
            return x
        }

        fun writeFloat(value: Float) {
            x = value
        }
    }

    val yWrapper: Property = object : Property() {
        override fun writeValue(value: Any?) {
            writeFloat((value as Number).toFloat())
        }

        override fun readValue(): Float {
            return y
        }

        fun writeFloat(value: Float) {
            y = value
        }
    }

    /** The size as [DisplayUtils] reads and sets it: only a [Renderable] takes a new size. */
    val widthWrapper: Property = object : Property() {
        // Keeps the current height and replaces only the width.
        override fun writeValue(value: Any?) {
            DisplayUtils.setSize(this@DisplayObject, (value as Number).toFloat(), DisplayUtils.getHeight(this@DisplayObject))
        }

        override fun readValue(): Float = DisplayUtils.getWidth(this@DisplayObject)
    }

    val heightWrapper: Property = object : Property() {
        override fun writeValue(value: Any?) {
            DisplayUtils.setSize(this@DisplayObject, DisplayUtils.getWidth(this@DisplayObject), (value as Number).toFloat())
        }

        override fun readValue(): Float = DisplayUtils.getHeight(this@DisplayObject)
    }

    /**
     * Writes go through the alpha setter, so a NaN still reaches its severe check.
     */
    val alphaWrapper: Property = object : Property() {
        override fun writeValue(value: Any?) {
            writeFloat((value as Number).toFloat())
        }

        override fun readValue(): Float {
            return alpha
        }

        fun writeFloat(value: Float) {
            alpha = value
        }
    }
}
