/*
 * Wraps one content display object in an actor that keeps a world position (x, y, z). When
 * projected and given a projector, that position becomes a screen x/y and a depth scale through
 * Projection2; otherwise world values are used directly as display coordinates. Setters for
 * position, z, scale, direction and flip all feed updateScale, and while z ordering is active they
 * also feed updateZOrder, which moves the actor among its siblings by depth. A ticker drives tick,
 * which advances the current Script; scripts queue through a single pending slot, and touch events
 * track press and drag state and fire taps. Optional native physics bodies are read back in
 * frameUpdate to move the content.
 */
package rs.lib.mp.gl.actor

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.time.TimeController
import rs.lib.mp.NativeHolder
import rs.lib.mp.PhysicsApi
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.pixi.BatchedLine
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PolygonBatch
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.script.Script

/**
 * An object that is either projected by the world projector or placed directly on screen.
 *
 * World x, y and z point to the center of the object.
 * Z is used for z ordering and depth scaling, x and y are projected to screen coordinates.
 */

open class Actor(content: DisplayObject?) : DisplayObjectContainer() {
    /**
     * When true, doStageRemoved disposes the actor as soon as it leaves the stage, unless it is
     * already disposed.
     */
    @JvmField
    var autodispose: Boolean = false
    var ax = 0f
    /**
     * Scale factors set by callers, kept apart from the display scale. updateScale multiplies them
     * by the depth scale and the flip sign; for example, _scaleX 2 at depth scale 0.5 while
     * flipped gives a display scaleX of -1.
     */
    private var _scaleX = 1f
    private var _scaleY = 1f

    /**
     * Read by exited: when true, the actor disposes itself after firing onExit.
     */
    @JvmField
    var toDisposeOnExit: Boolean = true

    /**
     * When not NaN, replaces worldZ only for depth scaling in zScale and updateScale. Projection
     * of x/y and z ordering still use worldZ.
     */
    var virtualWorldZ = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            updateScale()
        }

    /**
     * Read-only view of bounds scaled by zScale, with every setter throwing. Direction 1 mirrors
     * the x extent and direction 3 mirrors the y extent; for example, bounds x 0 and width 20 with
     * direction 1 give x -20, so the box spans -20..0 before scaling.
     */
    val screenBounds: Rect2 = object : Rect2() {

        override var y: Float
            get() = (if (direction == 3) -this@Actor.bounds.y - this@Actor.bounds.height else this@Actor.bounds.y) * zScale
            set(v) {
                throw IllegalStateException("Read only")
            }

        override var x: Float
            get() = (if (direction == 1) -this@Actor.bounds.x - this@Actor.bounds.width else this@Actor.bounds.x) * zScale
            set(v) {
                throw IllegalStateException("Read only")
            }

        override var width: Float
            get() = this@Actor.bounds.width * zScale
            set(v) {
                throw IllegalStateException("Read only")
            }

        override var height: Float
            get() = this@Actor.bounds.height * zScale
            set(v) {
                throw IllegalStateException("Read only")
            }
    }
    /**
     * Drawing direction of the content. updateScale compares it with direction to decide the
     * horizontal flip.
     */
    private var _mcDirection = 2

    /**
     * Ids of the physics bodies of this actor
     */
    val physicsBody: MutableList<Long> = arrayListOf()

    /**
     * When false, world coordinates are written straight to the display position and updateScale
     * applies no depth scale, even if a projector is set.
     */
    var isProjected: Boolean = true
    open var isPlaySimulation: Boolean = false

    /**
     * Moves the finish listener from the old script to the new one and copies isPlay into it.
     * Replacing a script here does not interrupt the old one; startScript does that before
     * assigning.
     */
    var script: Script? = null
        set(script) {
            if (field == script) return

            val oldScript = field
            if (oldScript != null) {
                oldScript.finished?.removeListener(onScriptFinish)
            }

            field = script

            if (script != null) {
                script.finished?.addListener(this.onScriptFinish)
            }

            updateScriptPlay()
        }

        get() {
            return field
        }

    /**
     * Null when no script is set; otherwise returns whatever the script reports as current.
     */
    fun getCurrentScript(): Script? {
        val s = script
        return s?.current
    }

    /**
     * Z used for z ordering instead of worldZ when it is not NaN.
     */
    override var pseudoZ = Float.NaN
        set(pseudoZ) {

            // Re-sorts siblings only while isZOrderUpdate holds; otherwise the new value takes
            // effect at the next updateZOrder call.
            if (field == pseudoZ) {
                return
            }
            field = pseudoZ

            if (isZOrderUpdate) {
                updateZOrder()
            }
        }

    open var projector: Projection2? = null

    /**
     * World x of the object center.
     */
    var worldX = 0f
        set(value) {
            if (field == value) return

            field = value
            if (value.isNaN() && name == "horse") {
                throw IllegalStateException("Horse.worldX is NaN")
            }
            // Projection uses the current worldZ, so changing z later reprojects x through the
            // worldZ setter.
            val proj = projector
            if (isProjected && proj != null) {
                super.x = proj.projectX(value, worldZ)
            } else {
                super.x = value
            }
        }

    /**
     * The getter returns the display x. The setter converts back through the projector's
     * applyScale at the current worldZ and then goes through the worldX setter.
     */
    var screenX: Float
        get() {
        return super.x
    }
        set(value) {
        val proj = projector
        if (isProjected && proj != null) {
            worldX = proj.applyScale(value, worldZ)
        } else {
            worldX = value
        }
    }

    /**
     * Writes the display x directly, bypassing worldX; the next worldX or worldZ change overwrites
     * it.
     */
    fun setDobX(v: Float) {
        super.x = v
    }

    fun setDobY(v: Float) {
        super.y = v
    }

    /**
     * World y of the object center.
     */
    var worldY = 0f
        set(worldY) {

            if (field == worldY) return

            field = worldY

            val proj = projector
            if (isProjected && proj != null) {
                super.y = proj.projectY(worldY, worldZ)
            } else {
                super.y = worldY
            }
        }

    fun getScreenY(): Float {
        return super.y
    }

    /**
     * Inverse of the worldY projection: screenToWorldY at the current worldZ, then the worldY
     * setter reprojects it.
     */
    fun setScreenY(value: Float) {
        val proj = projector
        if (isProjected && proj != null) {
            worldY = proj.screenToWorldY(value, worldZ)

        } else {
            worldY = value

        }
    }


    /**
     * World z of the object center. Set it to scale the object
     */
    open var worldZ = 0f
        set(value) {

            if (field == value) return

            // Both x and y are reprojected because projection depends on depth. Without a
            // projector, or when not projected, the display position stays as it is and only
            // ordering and scale react.
            field = value
            val proj = projector
            if (isProjected && proj != null) {
                super.x = proj.projectX(worldX, value)
                super.y = proj.projectY(worldY, value)

            }

            if (isZOrderUpdate) {
                updateZOrder()
            }

            updateScale()
        }

    var isZOrderUpdateEnabled: Boolean = false

    @JvmField
    var content: DisplayObject

    /**
     * The parameter is nullable but null is rejected. Content becomes a child only in doAdded.
     */
    init {
        if (content == null) {
            throw RuntimeException("dob is null")
        }
        this.content = content
    }

    /**
     * Throws IllegalStateException if called after dispose. onTickerTick passes the ticker's
     * currentTime here.
     */
    open fun tick(deltaTime: Long) {
        check(!isDisposed)
        script?.tick(deltaTime)
    }

    protected open fun doExited() {
        // override me
    }

    protected open fun doTap(e: TouchEvent) {
        // override me
    }

    // update Z order of the Actor respect to other Actors inside container
    fun updateZOrder() {
        // Sorts siblings into descending depth so that deeper actors sit at lower child indices.
        // Children that are invisible, or that have neither a pseudoZ nor are Actors, are skipped
        // without ending the scan. Example: children [A z=5, B z=3, this z=4]. Scanning backwards,
        // 4 > 3 moves the target to index 1; then 4 > 5 fails and the scan stops. addChildAt(this,
        // 1) gives [A, this, B].
        val actorZ = if (!pseudoZ.isNaN()) pseudoZ else worldZ
        val parent = this.parent ?: return
        val childIndex = parent.children.indexOf(this)
        if (childIndex == -1) {
            severe("child is not inside parent")
        }

        var newIndex = childIndex
        run {
            var i = childIndex
            while (i != 0) {
                i--
                val dob = parent.getChildAt(i)

                if (!dob.isVisible) {
                    continue
                }
                val actor = if (dob is Actor) dob else null
                // A sibling's depth is its pseudoZ when set, otherwise an Actor's worldZ; for
                // anything else the loop continues to the next sibling.
                val dobZ = if (!dob.pseudoZ.isNaN()) dob.pseudoZ else if (actor != null) actor.worldZ else continue
                if (actorZ > dobZ) {
                    newIndex = i
                } else {
                    break
                }
            }
        }

        // Forward pass: moves the target later while the actor's depth is smaller than the
        // following visible siblings' depths.
        var i = childIndex
        val n = parent.children.size
        while (i != n - 1) {
            i++
            val dob = parent.getChildAt(i)

            if (!dob.isVisible) continue
            val actor = if (dob is Actor) dob else null
            val dobZ: Float = if (!dob.pseudoZ.isNaN()) {
                dob.pseudoZ
            } else {
                if (actor != null) actor.worldZ else {
                    continue
                }
            }
            if (actorZ < dobZ) {
                newIndex = i
            } else {
                break
            }
        }

        // Returns early so an actor already in place is not re-added.
        if (childIndex == newIndex) return
        parent.addChildAt(this, newIndex)
    }

    /**
     * Depth scale of the projector at the current z, 1 without a projector.
     */
    val zScale: Float
        get() {
            // Unlike updateScale, this ignores isProjected and uses the projector whenever one is
            // set.
            val proj = projector
            return if (proj != null) {
                val z = if (!virtualWorldZ.isNaN()) virtualWorldZ else worldZ
                proj.getScaleAtDepth(z)
            } else 1f
        }

    /**
     * The setter stores the factor and rebuilds the display scale, so the getter returns the
     * composed value. For example, after scaleX = 2 it reads 2 × depth scale × flip sign.
     */
    override var scaleX: Float
        get() = super.scaleX
        set(value) {
            _scaleX = value
            updateScale()
        }

    override var scaleY: Float
        get() = super.scaleY
        set(value) {
            _scaleY = value
            updateScale()
        }

    /**
     * The getter returns the caller-set _scaleX, not the display scale. The setter sets both axes
     * at once.
     */
    override var scale: Float
        get() = _scaleX
        set(value) {
            _scaleY = value
            _scaleX = value

            updateScale()
        }

    /**
     * Display scaleX including the depth scale and the flip sign.
     */
    val dobScale: Float
        get() = super.scaleX

    /**
     * Values 1 and 2 take part in the flip decision; 1 and 3 mirror screenBounds. Each change
     * rebuilds the scale and fires onDirectionChange.
     */
    open var direction: Int = 2
        set(direction) {
            if (field == direction) {
                return
            }
            field = direction

            updateScale()

            onDirectionChange.fire()
        }

    /**
     * The direction the content is drawn in. The content is flipped when the direction differs from it.
     */
    fun getMcDirection(): Int {
        return _mcDirection
    }

    fun setMcDirection(value: Int) {
        if (_mcDirection == value) return

        this._mcDirection = value

        updateScale()
    }

    /**
     * Directions 2 and 3 give +1; every other value gives -1.
     */
    val directionSign: Int
        get() = if (direction == 2 || direction == 3) 1 else -1

    @JvmField
    var onFlipX = UnitSignal()

    @JvmField
    var onDirectionChange = UnitSignal()
    @JvmField
    var onPressChange = UnitSignal()
    @JvmField
    var onTap = FunctionSignal<TouchEvent>()

    /**
     * Combined with the direction mismatch by XOR in updateScale, so the two flips cancel each
     * other.
     */
    private var flipX: Boolean = false

    fun isFlipX(): Boolean {
        return flipX
    }

    fun setFlipX(value: Boolean) {
        if (flipX == value) return

        flipX = value
        updateScale()
        onFlipX.fire()
    }

    private var locationTransform: LocationTransform? = null

    @JvmField
    var toHoldOnPress: Boolean = false

    /**
     * Single pending-script slot. queueScript interrupts any script already waiting here before
     * replacing it.
     */
    private var nextScript: Script? = null

    /**
     * Ignores scripts that are no longer current. It clears script before doScriptFinish, so
     * overrides see no current script. A cancelled script does not start the pending one, which
     * stays queued.
     */
    private val onScriptFinish = object : ObjectEventListener<Script> {
        override fun onEvent(value: Script) {
            value.finished.removeListener(this)
            val currentScript = this@Actor.script
            if (currentScript !== value) return
            this@Actor.script = null
            doScriptFinish(value)
            if (value.isCancelled) {
                return
            }
            val nextScript = this@Actor.nextScript
            if (nextScript != null) {
                this@Actor.nextScript = null
                startScript(nextScript)
            }
        }
    }


    private val onTickerTick = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            // Ticks arriving after dispose are dropped instead of reaching the check in tick.
            if (isDisposed) return
            val t = ticker
            checkNotNull(t)
            val currentTime = t.currentTime
            tick(currentTime)
        }
    }

    @JvmField
    var onDisposed = FunctionSignal<ActorEvent>()

    @JvmField
    var onControlPoint = FunctionSignal<Any?>()
    @JvmField
    val onExit = FunctionSignal<ActorEvent>()

    /**
     * Subscribes to or unsubscribes from the ticker, copies the flag into the script, and skips
     * doPlayChange while isAddingToStage is set.
     */
    open var isPlay: Boolean = true
        set(value) {
            if (field == value) return

            field = value

            if (value) {
                this.ticker?.events?.addListener(onTickerTick)
            } else {
                this.ticker?.events?.removeListener(onTickerTick)
            }

            updateScriptPlay()

            if (!isAddingToStage) {
                doPlayChange(value)
            }
        }

    fun requireProjector(): Projection2 {
        return projector ?: throw IllegalStateException("stage missing")
    }

    /**
     * Moves the tick listener from the old ticker to the new one. It registers only while isPlay
     * is true; otherwise the isPlay setter adds it later.
     */
    var ticker: TimeController? = null
        set(value) {
            if (field == value) return

            field?.events?.removeListener(onTickerTick)

            field = value

            if (value != null && isPlay) {
                value.events.addListener(onTickerTick)
            }
        }

    /**
     * Factory called on pointer down when no drag script is running. The created script clears
     * dragScript from its finish callback, so the next press can create another.
     */
    var createDragScript: ((Actor) -> Actor2dScript)? = null
    private var dragScript: Actor2dScript? = null
    var isHitRectVisible: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                updateHitRectView()
            }
        }

    /**
     * Set on pointer down and cleared on pointer up or on a second pointer. Non-null means the
     * actor is pressed.
     */
    var dragStartPoint: Point2? = null
        private set

    var isHorizontalDragged: Boolean = false
    var isVerticalDragged: Boolean = false

    val isDragged: Boolean
        get() {
            return isHorizontalDragged || isVerticalDragged
        }

    val isPressed: Boolean
        get() {
            return dragStartPoint != null
        }

    var targetVx: Float = 0f
    @JvmField
    var vx = 0f
    @JvmField
    var vy = 0f
    @JvmField
    var vz = 0f
    /**
     * Read by queueScript: an idle actor starts a script passed to runNextScript at once, even
     * over a blocking script.
     */
    var isIdle: Boolean = false

    /**
     * Example: direction 1, _mcDirection 2 and flipX false give flip = true, so display scaleX =
     * -_scaleX × depth scale. With flipX true as well, the flips cancel. Direction 3 never flips
     * through the direction.
     */
    private fun updateScale() {
        // the content is flipped horizontally when it faces the other way than the actor
        val directionFlip = direction != _mcDirection && (direction == 1 || direction == 2)
        val flip = flipX != directionFlip

        var scale = 1f

        val proj = projector
        if (isProjected && proj != null) {
            val z = if (!virtualWorldZ.isNaN()) virtualWorldZ else worldZ
            scale = proj.getScaleAtDepth(z)
        }

        super.scaleX = _scaleX * scale * (if (flip) -1 else 1)
        super.scaleY = _scaleY * scale
    }

    var hitRectView: Quad? = null

    /**
     * Creates an orange, half-transparent quad lazily while isHitRectVisible is set and a hitRect
     * exists, and drops it otherwise. The quad is attached only while content is attached, which
     * is between doAdded and doRemoved, and it copies the hitRect geometry on each call.
     */
    fun updateHitRectView() {
        var hitRect: Rect2? = this.hitRect
        var targetVisible = isHitRectVisible && hitRect != null
        if (targetVisible != (hitRectView != null)) {
            if (targetVisible) {
                if (hitRectView == null) {
                    hitRectView = Quad()
                    hitRectView!!.color = 0xff9600
                    hitRectView!!.alpha = 0.5f
                }
            } else {
                val oldView = hitRectView
                if (oldView?.parent != null) removeChild(oldView)
                hitRectView = null
            }
        }
        val view: Quad? = hitRectView
        if (view != null) {
            targetVisible = targetVisible && content.parent != null
            if ((view.parent != null) != targetVisible) {
                if (targetVisible) {
                    addChild(view)
                } else {
                    removeChild(view)
                }
            }
            if (view.parent != null && hitRect != null) {
                view.x = hitRect.x
                view.y = hitRect.y
                view.width = hitRect.width
                view.height = hitRect.height
            }
        }
    }


    /**
     * Sets the bounds from the content size and a hit rect at least `targetWidth` x `targetHeight` in size.
     * -1 stands for 30 dp.
     */
    @JvmOverloads
    fun autoSizeAndHitArea(targetWidth: Int = -1, targetHeight: Int = -1) {
        // Example: with density 2 and defaults, the target is 60×60. Content 40×20 at scale 1
        // gives width 40, height 20 and hit rect (-30, -30, 60, 60). The target is divided by
        // scale because the hit rect is in unscaled local units: at scale 2 the minimum width
        // becomes 30, so the hit width stays 40.
        val targetWidth: Int = if (targetWidth == -1) (30 * DeviceInfo.density).toInt() else targetWidth
        val targetHeight: Int = if (targetHeight == -1) (30 * DeviceInfo.density).toInt() else targetHeight
        val dobSize = Point2()
        DisplayUtils.getSize(content, dobSize)
        width = dobSize.data[0] * scale
        height = dobSize.data[1] * scale
        val minWidth: Float = Math.max(dobSize.data[0], targetWidth / scale)
        dobSize.data[0] = minWidth
        val minHeight: Float = Math.max(dobSize.data[1], targetHeight / scale)
        dobSize.data[1] = minHeight
        hitRect = Rect2(-dobSize.data[0] / 2, -dobSize.data[1] / 2, dobSize.data[0], dobSize.data[1])
    }

    /**
     * Fired by the projector's changeEvent; it reprojects only y, leaving x as it was.
     */
    private val onYProjectionChange = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val proj = checkNotNull(projector)
            super@Actor.y = proj.projectY(worldY, worldZ)
        }
    }

    /**
     * Content becomes a child here, before super.doAdded. The listener goes to whichever projector
     * is set at this moment, and doRemoved removes it from the projector set at that time.
     */
    override fun doAdded() {
        addChild(content)
        updateHitRectView()
        if (isZOrderUpdate) updateZOrder()
        super.doAdded()
        val changeEvent = projector?.changeEvent
        changeEvent?.addListener(onYProjectionChange)
    }

    override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()
        updateHitRectView()
    }

    /**
     * Detaches content so that updateHitRectView and dispose see it as unattached.
     */
    override fun doRemoved() {
        if (content.parent != null) {
            removeChild(content)
        }
        val changeEvent = projector?.changeEvent
        changeEvent?.removeListener(onYProjectionChange)
        super.doRemoved()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        if (autodispose && !isDisposed) {
            dispose()
        }
    }

    /**
     * Every motion event is marked consumed. A second pointer (actionIndex2 > 1) while not
     * dragging cancels the press and returns. On down, drag flags reset and a drag script may
     * start; on move, the horizontal flag comes from e.isPressed and the vertical flag from
     * e.isHovered. The flags reset only on down, so an up after a drag fires no tap.
     */
    override fun doMotion(e: TouchEvent) {
        e.consumed = true
        if (e.actionIndex2 > 1 && !isDragged) {
            e.isHandled = true
            updateDragStart(null)
            return
        }

        if (e.isDown) {
            updateDragStart(Point2(e.pointerX, e.pointerY))
            isHorizontalDragged = false
            isVerticalDragged = false
            if (dragScript == null) {
                createDragScript?.let {
                    val dragScript = it.invoke(this)
                    dragScript.setOnFinish { this.dragScript = null }
                    this.dragScript = dragScript
                    dragScript.start()
                }
            }
        } else if (e.isMove) {
            isHorizontalDragged = e.isPressed
            isVerticalDragged = e.isHovered
        } else if (e.isUp) {
            updateDragStart(null)
        }
        updateScriptPlay();
        (script as? Actor2dScript)?.handleEvent(e)
        if (e.isUp && !isDragged) {
            tap(e)
        }
    }

    /**
     * Clears consumed before handlers run, then calls doTap, the script's handleTap and onTap
     * listeners, in that order.
     */
    fun tap(e: TouchEvent) {
        e.consumed = false
        doTap(e)
        (script as? Actor2dScript)?.handleTap(e)
        onTap.fire(e)
    }

    protected open fun doPlayChange(isPlay: Boolean) {

    }

    /**
     * Each read builds a new Vec3. The setter applies x, then y, then z, so the final z reprojects
     * both coordinates.
     */
    var worldPosition: Vec3
        get() {
            return Vec3(worldX, worldY, worldZ)
        }
        set(v) {
            worldX = v.data[0]
            worldY = v.data[1]
            worldZ = v.data[2]
        }

    var worldPositionXZ: Point2
        get() {
            return Point2(worldX, worldZ)
        }
        set(v) {
            worldX = v.data[0]
            worldZ = v.data[1]
        }

    var worldPositionXY: Point2
        get() {
            return Point2(worldX, worldY)
        }
        set(v) {
            worldX = v.data[0]
            worldY = v.data[1]
        }

    /**
     * True when explicitly enabled or when the parent is an ActorContainer; it is checked on each
     * z, pseudoZ or add change.
     */
    val isZOrderUpdate: Boolean
        get() {
            return isZOrderUpdateEnabled || parent is ActorContainer
        }

    /**
     * Local unscaled size. width and height read and write it, and screenBounds scales it by
     * zScale.
     */
    val bounds: Rect2 = Rect2()

    var width: Float
        get() = bounds.width
        set(value) {
            bounds.width = value
        }

    var height: Float
        get() = bounds.height
        set(value) {
            bounds.height = value
        }

    /**
     * Uses the caller-set scale times the depth scale, ignoring the flip sign.
     */
    val screenScale: Float
        get() {
            return scale * zScale
        }

    var screenPosition: Point2
        get() {
            return Point2(screenX, getScreenY())
        }
        set(v) {
            screenX = v.data[0]
            setScreenY(v.data[1])
        }

    /**
     * Updates the z order and the scale after a z change.
     */
    fun reflectZ() {
        updateZOrder()
        updateScale()
    }

    private fun updateDragStart(point: Point2?) {
        // onPressChange fires only when the value actually changes.
        if (dragStartPoint == point) return

        dragStartPoint = point
        onPressChange.fire()
    }

    protected open fun doScriptFinish(script: Script) {

    }

    /**
     * Runs super.dispose first, then detaches from the ticker, drops the pending script,
     * interrupts a blocking current script and clears it, which also removes the finish listener.
     * Content is disposed here only when it has no parent; onDisposed fires last.
     */
    override fun dispose() {
        super.dispose()
        if (ticker != null) {
            this.ticker = null
        }
        if (nextScript != null) {
            nextScript = null
        }
        val s = script
        if (s != null) {
            if (s.isBlocking) {
                s.interrupt()
            }
            script = null
        }
        if (content.parent == null && !content.isDisposed) {
            content.dispose();
        }
        onDisposed.fire(ActorEvent("disposed", this))
    }

    fun controlPoint() {
        processNextScript()
    }

    /**
     * Fires onControlPoint even with nothing pending. A non-blocking current script keeps running
     * while the pending one waits. A blocking one is interrupted; if script is still non-null
     * afterwards, the pending script stays for the finish handler.
     */
    fun processNextScript() {
        onControlPoint.fire(null)
        val nextScript = nextScript ?: return
        val currentScript = script
        if (currentScript != null) {
            if (!currentScript.isBlocking) return
            currentScript.interrupt()
            // the interrupted script is expected to finish and clear the current script
            if (script != null) return
        }
        this.nextScript = null
        startScript(nextScript)
    }

    /**
     * Never waits behind a blocking script; the current script is interrupted by startScript.
     * onFinish runs once when s finishes, or at once if s is already current or pending.
     */
    fun runScript(s: Script, onFinish: ((Script) -> Unit)? = null) {
        s.playSimulation = isPlaySimulation
        queueScript(s, false, onFinish)
    }

    /**
     * Runs the script after the current one when the current script is blocking and the actor is not idle,
     * otherwise starts it at once.
     */
    fun runNextScript(s: Script) {
        queueScript(s, true)
    }

    /**
     * A script that is already current or pending is not restarted. Any other pending script is
     * interrupted and dropped before s is either parked or started.
     */
    private fun queueScript(s: Script, queueIfCurrentScriptBlocking: Boolean, onFinish: ((Script) -> Unit)? = null) {
        if (script === s || nextScript === s) {
            onFinish?.invoke(s)
            return
        }
        if (nextScript != null) {
            nextScript!!.interrupt()
            nextScript = null
        }
        val currentScript = script
        if (queueIfCurrentScriptBlocking && currentScript != null && currentScript.isBlocking && !isIdle) {
            nextScript = s
            return
        }
        s.finished.once { onFinish?.invoke(s) }
        startScript(s)
    }

    /**
     * script is cleared before the old script is interrupted, so its finish handler sees it as not
     * current and does not start the pending script. The new script is then bound and started.
     */
    fun startScript(s: Script) {
        val cs = script
        if (cs != null) {
            script = null
            cs.interrupt()
        }
        script = s
        s.bind(this)
        s.start()
    }

    /**
     * doExited and onExit run even when the actor is already disposed; only the dispose call is
     * skipped then.
     */
    open fun exited() {
        doExited()
        onExit.fire(ActorEvent(EVENT_EXIT, this))
        if (toDisposeOnExit) {
            if (isDisposed) return
            dispose()
        }
    }

    fun addConvexShape(
        density: Float,
        friction: Float = 0.4f,
        restitution: Float = 1f,
        linearDamping: Float = 0f,
        angularDamping: Float = 0f,
        gravityScale: Float = 0f
    ) {
        // Requires PolygonBatch content and a stage, and throws IllegalStateException otherwise.
        val dob = checkNotNull(content as? PolygonBatch)
        physicsBody.clear()
        val stage = checkNotNull(this.stage)
        val pc = NativeHolder.getNative().getPhysicsApi()
        val point = pc.createBody(
            stage.physicsWorld,
            worldX,
            worldY,
            rotation,
            friction,
            restitution,
            linearDamping,
            angularDamping,
            gravityScale
        )
        // Flattens the points into interleaved pairs: [x0, y0, x1, y1, …].
        val arr = FloatArray(dob.points.size * 2)
        for (i in 0..arr.size - 1) {
            arr[i] = if (i % 2 == 0) dob.points.get(i / 2).data[0] else dob.points.get(i / 2).data[1]
        }
        pc.addConvexShape(point, arr, density)
        physicsBody.add(point)
    }

    fun addBoxShape(
        density: Float,
        friction: Float = 0.4f,
        restitution: Float = 1f,
        linearDamping: Float = 0f,
        angularDamping: Float = 0f,
        gravityScale: Float = 0f
    ) {
        // Requires Quad content and a stage. The box takes the quad's width and height.
        val dob = checkNotNull(content as? Quad)
        physicsBody.clear()
        val stage = checkNotNull(this.stage)
        val pc = NativeHolder.getNative().getPhysicsApi()
        val point = pc.createBody(
            stage.physicsWorld,
            worldX,
            worldY,
            rotation,
            friction,
            restitution,
            linearDamping,
            angularDamping,
            gravityScale
        )
        pc.addBoxShape(point, dob.width, dob.height, density)
        physicsBody.add(point)
    }

    fun applyTorque(k: Float) {
        val pc = NativeHolder.getNative().getPhysicsApi()
        // Applies the same torque to every body id in the list.
        for (bodyId in physicsBody) {
            pc.applyTorque(bodyId, k)
        }
    }

    /**
     * Joins the body at [rootBody] of this actor with the body at [nodeBody] of [actorB] and returns the joint id.
     */
    fun addJointBall(actorB: Actor, rootBody: Int, nodeBody: Int, anchorA: Point2, anchorB: Point2): Long {
        val pc = NativeHolder.getNative().getPhysicsApi()
        return pc.createJointBall(
            physicsBody.get(rootBody), actorB.physicsBody.get(nodeBody),
            anchorA.data[0], anchorA.data[1], anchorB.data[0], anchorB.data[1]
        )
    }


    /**
     * Makes one square body of side breathSpace per line point, giving the first point zero
     * density when holdFirst is set. It then joins consecutive bodies and returns n-1 joint ids
     * for n points, in order. Soft joints alternate the sign of both anchors: joint 0 uses
     * -anchor, joint 1 uses +anchor. Rigid joints use anchor on the first body and -anchor on the
     * second.
     */
    fun addRopeShape(
            breathSpace: Float,
            density: Float,
            anchor: Point2,
            linearDamping: Float,
            makeJointsSoft: Boolean = false,
            holdFirst: Boolean = false
    ): ArrayList<Long> {
        val dob = checkNotNull(content as? BatchedLine)
        check(dob.points.size > 1)
        physicsBody.clear()
        val stage = checkNotNull(this.stage)
        val pc = NativeHolder.getNative().getPhysicsApi()
        var i = 0
        for (p in dob.points) {
            val point = pc.createBody(stage.physicsWorld, p.data[0], p.data[1], 0f, 0f, 1f, linearDamping, 0f, 0f)
            pc.addBoxShape(point, breathSpace, breathSpace, if (holdFirst && i == 0) 0f else density)
            physicsBody.add(point)
            i++
        }
        val joints = ArrayList<Long>();

        val n = dob.points.size - 1

        for (i in 0..n - 1) {
            if (makeJointsSoft) {

                val sign: Float = (i % 2) * 2f - 1f
                joints.add(pc.createJointBall(physicsBody[i], physicsBody.get(i + 1), anchor.data[0] * sign, anchor.data[1] * sign, anchor.data[0] * sign, anchor.data[1] * sign))
            } else {
                joints.add(pc.createJointBall(physicsBody[i], physicsBody[i + 1], anchor.data[0], anchor.data[1], -anchor.data[0], -anchor.data[1]))

            }
        }
        return joints
    }

    /**
     * The body transform is read as [x, y, angle]. A Quad is placed half its rotated size back
     * from the body position: width 20, height 10, angle 0, body at (100, 50) gives world (90,
     * 45).
     */
    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        if (physicsBody.isEmpty()) {
            return;
        }
        val pc: PhysicsApi = NativeHolder.getNative().getPhysicsApi()
        val content = this.content
        when(content) {
            is Quad -> {
                val transform = checkNotNull(pc.getBodyTransform(physicsBody.get(0)))
                val offset = Point2(content.width, content.height).rotated(transform[2]).times(0.5f)
                this.worldX = transform[0] - offset.data[0];
                this.worldY = transform[1] - offset.data[1];

                this.rotation = transform[2]
            }
            is PolygonBatch -> {
                val transform = checkNotNull(pc.getBodyTransform(physicsBody.get(0)))
                this.worldX = transform[0]
                this.worldY = transform[1]

                this.rotation = transform[2]

            }
            is BatchedLine -> {
                // Each body's x and y become world x and z of a point at height 0. The line's
                // projector maps it to the screen and its container maps it to global coordinates,
                // overwriting points[i].
                val projector = content.projector
                val container = content.container
                for (i in 0 .. physicsBody.size - 1) {
                    val transform = checkNotNull(pc.getBodyTransform(physicsBody[i]))
                    val localPoint = Vec3(transform[0], 0f, transform[1])
                    val screenPoint = projector.vec3WorldToScreen(localPoint);
                    val globalPoint = container.localToGlobal(screenPoint)
                    content.points[i] = globalPoint
                }
            }
        }

    }

    /**
     * Maps the global x of the actor's origin from 0..stage width to -1..1; for example, x 300 on
     * a 400-wide stage gives 0.5.
     */
    val soundPan: Float
        get() {
            val p = Point2()
            localToGlobal(p, p)
            return p.data[0] / requireStage().width * 2 - 1
        }

    // location transforms are ignored
    fun setLocationTransform(t: LocationTransform) {
    }

    /**
     * The cast throws ClassCastException when content is not a container.
     */
    val container: DisplayObjectContainer
        get() = content as DisplayObjectContainer

    /**
     * Only clears the id list, after which frameUpdate stops syncing from physics.
     */
    fun removeShape() {
        physicsBody.clear()
    }

    private fun updateScriptPlay() {
        val play = isPlay

        this.script?.play = play
    }

    /**
     * Creates one body per point like the other overload but with no damping, and does not keep
     * the joint ids. Each joint's anchors are half the segment vector: points (0, 0) and (10, 0)
     * give anchors (5, 0) and (-5, 0).
     */
    fun addRopeShape(breathSpace: Float, density: Float, pinFirstPoint: Boolean = false) {
        val dob = checkNotNull(content as? BatchedLine)
        check(dob.points.size > 1)
        physicsBody.clear()
        val stage = checkNotNull(this.stage)
        val pc = NativeHolder.getNative().getPhysicsApi()
        for ((i, p) in dob.points.withIndex()) {
            val point = pc.createBody(stage.physicsWorld, p.data[0], p.data[1], 0f, 0f, 1f, 0f, 0f, 0f)
            val boxDensity = if (pinFirstPoint && i == 0) 0f else density
            pc.addBoxShape(point, breathSpace, breathSpace, boxDensity)
            physicsBody.add(point)
        }

        var n = dob.points.size - 1
        for (i in 0..(n - 1)) {
            val offset = dob.points[i + 1].minus(dob.points[i]).times(0.5f)
            pc.createJointBall(physicsBody[i], physicsBody[i + 1], offset.data[0], offset.data[1], -offset.data[0], -offset.data[1])
        }
    }

    companion object {
        const val EVENT_EXIT = "exit"

        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float {
            return if (dob is Actor) dob.worldZ else dob.pseudoZ
        }
    }
}
