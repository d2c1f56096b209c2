/*
 * Base for a two-wheeled landscape actor: it keeps a state code that is broadcast through
 * stateEvent, a scale tied to the view's pixel scale, panned sounds and a tint that follows the
 * landscape context. Subclasses build their display tree, call initWheels, and react through the
 * onInit, onTapped and onPressed hooks. The actor listens for context changes only while it is on
 * stage. doStageAdded registers the listener, runs onInit and then sets the tint, and
 * doStageRemoved unregisters the listener.
 */
package yo.nativeland.shared.town.vehicle

import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class WheeledVehicle(landscapeView: LandscapeView, dob: DisplayObject, private val baseScale: Float = 1f) :
    LandscapeActor(landscapeView, dob) {
    @JvmField
    protected var frontWheel: DisplayObject? = null
    private var frontRotatedPart: DisplayObject? = null
    @JvmField
    protected var rearWheel: DisplayObject? = null
    private var rearRotatedPart: DisplayObject? = null
    private var offsetX = 0f
    /**
     * NaN until setSpeed is first called.
     */
    private var speed = Float.NaN

    // 0 - running, 1 - stopped, 2 - exited
    private var state = 1

    @JvmField
    var stateEvent = FunctionSignal<VehicleStateEvent>()

    val soundVolume = 1f

    init {
        isInteractive = true
    }

    private val contextListener: ObjectEventListener<DeltaEvent> = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            this@WheeledVehicle.onContextChanged(value.delta as ContextDelta)
        }
    }

    protected open fun onContextChanged(delta: ContextDelta) {
        // Only full or light changes can alter the tint.
        if (!(delta.allChanged || delta.lightChanged)) return
        this.updateColorTransform()
    }

    protected open fun onInit() {
    }

    val posX: Float
        get() = this.landscapeView.width + this.offsetX

    private var inverseScale = 0f
    val mirroredOffsetX: Float
        get() = -this.offsetX

    fun getOffsetX(): Float {
        return this.offsetX
    }

    protected fun setOffsetX(offsetX: Float) {
        this.offsetX = offsetX
    }

    open fun getState(): Int {
        return this.state
    }

    protected fun getFrontRotatedPart(): DisplayObject? {
        return this.frontRotatedPart
    }

    protected fun getRearRotatedPart(): DisplayObject? {
        return this.rearRotatedPart
    }

    /**
     * gets called in inherited classes to finish init process
     */
    protected fun initWheels(container: DisplayObjectContainer) {
        this.frontWheel = container.getChildByNameOrNull("wheel1")
        this.rearWheel = container.getChildByNameOrNull("wheel2")
        // Rotated parts are set only while scale is a number; otherwise they keep their earlier
        // values, which are null at first. A wheel that is a container with children yields its
        // child named rotatedPart, and any other wheel is its own rotated part.
        if (!this.scale.isNaN()) {
            this.frontRotatedPart =
                if (frontWheel is DisplayObjectContainer && (frontWheel as DisplayObjectContainer).children.size != 0) (frontWheel as DisplayObjectContainer).getChildByNameOrNull(
                    "rotatedPart"
                ) else frontWheel
            this.rearRotatedPart =
                if (rearWheel is DisplayObjectContainer && (rearWheel as DisplayObjectContainer).children.size != 0) (rearWheel as DisplayObjectContainer).getChildByNameOrNull(
                    "rotatedPart"
                ) else rearWheel
        }
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    /**
     * Fires on every call, even when newState equals the current state.
     */
    open fun setState(newState: Int) {
        val oldState = this.state
        this.state = newState
        this.stateEvent.fire(VehicleStateEvent(this, newState, oldState))
    }

    override fun doExited() {
        this.setState(2)
    }

    override fun doTap(e: TouchEvent) {
        this.onTapped()
    }

    open fun start() {
        // When already running (0), nothing changes and no event fires.
        if (this.getState() == 0) {
            return
        }
        this.setState(0)
    }

    /**
     * Is called on TAP event
     */
    protected open fun onTapped() {
    }

    protected fun setScale5(factor: Float) {
        if (factor.isNaN()) {
            this.scale = Float.NaN
            this.inverseScale = Float.NaN
            return
        }
        // Factor 2, pixel scale 1.5 and baseScale 1 give scale 3 and inverseScale about 0.333.
        this.scale = factor * (this.landscapeView.getPixelScale() * this.baseScale)
        this.inverseScale = 1.0f / this.scale
    }

    protected fun getScale5(): Float {
        // Returns the inverse, not the scale.
        return this.inverseScale
    }

    fun playSound(name: String, volume: Float = 1f) {
        var cleanName = name
        // horn becomes core/horn, and names that start with a slash pass unchanged.
        if (!name.startsWith("/")) {
            cleanName = "core/" + name
        }
        val soundHandle = checkNotNull(this.landscapeView.getContext().soundHandle)
        // Pan goes from -1 at screenX 0, through 0 at mid-view, to 1 at the view width;
        // checkNotNull above throws when the context has no sound handle.
        soundHandle.play(
            cleanName,
            volume * this.soundVolume * 1.0f,
            this.screenX / this.landscapeView.width * 2 - 1,
            0
        )
    }

    private var pressed = false

    override fun doMotion(e: TouchEvent) {
        super.doMotion(e)
        // Action 0 sets pressed and calls onPressed; action 1 clears pressed and resets consumed
        // to false unless the vehicle is being dragged.
        when (e.action) {
            0 -> {
                this.pressed = true
                this.onPressed()
            }

            1 -> {
                this.pressed = false
                if (!this.isDragged) {
                    e.consumed = false
                }
            }

            else -> {}
        }
    }

    protected open fun onPressed() {
    }

    fun getSpeed(): Float {
        return this.speed
    }

    protected open fun stopMoving() {
        // Velocity is zeroed before the state change, so stop listeners already see vx at 0.
        this.vx = 0f
        this.setState(1)
    }

    override fun updateColorTransform() {
        // Depth over zoom picks the tint: worldZ 300 at zoom 2 looks up the transform for 150.
        val scaleProjective = this.worldZ / this.landscapeView.projector.zoom
        val ct = this.content.requestColorTransform()

        context.findColorTransform(ct, scaleProjective)

        this.content.applyColorTransform()
    }

    protected fun refreshColor() {
        this.updateColorTransform()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        this.context.changeEvent.addListener(this.contextListener)
        this.onInit()
        this.refreshColor()
    }

    override fun doStageRemoved() {
        this.context.changeEvent.removeListener(this.contextListener)
        super.doStageRemoved()
    }
}
