/*
 * Swaying plants from a sprite tree, driven by a wind model. On load, each child of each top-level
 * container becomes a PhysicsBody with a random weight, and density hides a random share. After
 * attach, every DynamicWindModel change recomputes the wind force and pushes it to all bodies.
 * Weather changes refresh the wind, play state and colors, and light changes only recolor. Layout
 * places the container at the manifest pivot for the current orientation, or at the land height,
 * plus offsetY.
 */
package yo.lib.mp.gl.landscape.parts

import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.physics.PhysicsBody
import rs.lib.mp.gl.physics.PhysicsUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel

class SwayingPart(name: String?) : SpriteTreeSeasonBook(name) {
    /**
     * Runs on each wind model change while attached.
     */
    private val tickListener = object : ObjectEventListener<Any?> {

        override fun onEvent(value: Any?) {
            windForce = computeWind()
            val n = bodies.size
            for (i in 0 until n) {
                val body = bodies[i]
                body.setWind(getWindForce())
            }
        }
    }

    /**
     * The last computed force, shared by the listener, refreshWind and updateBodies.
     */
    private var windForce = 0f
    /**
     * The folder of the sprite tree pages when the part has its own art, not the landscape's.
     */
    var imagePath: String? = null

    /** The share of the plants shown, 0 to 1; the others are hidden at load. */
    var density = 1f

    /** The scene's sway setting in degrees; nothing reads it yet. */
    var swayAmplitude = Float.NaN

    private var minSpacing = Float.NaN
    private var maxSpacing = Float.NaN

    /** The scene's spacing settings of the plants; nothing reads them yet. */
    /** The scene's spread of the plants along the view; nothing reads it yet. */
    private var range = Float.NaN

    fun setRange(value: Float) {
        range = value
    }

    /** The sway ([swayAmplitude]). */
    fun setAmplitude(value: Float) {
        swayAmplitude = value
    }

    fun setMinSpacing(value: Float) {
        minSpacing = value
    }

    fun setMaxSpacing(value: Float) {
        maxSpacing = value
    }
    /**
     * Relayout is only requested when the value changes and the part is attached.
     */
    var offsetY: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            if (!isAttached) return
            invalidateLayout()
        }
    /**
     * When not NaN, this replaces the container's scale at layout.
     */
    var scale4: Float = Float.NaN
    var leftX: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            if (isAttached) updatePivotLayout()
        }
    var rightX: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            if (isAttached) updatePivotLayout()
        }
    private val bodies = ArrayList<PhysicsBody>()
    private var wind = DynamicWindModel()
    private val tempBodies = ArrayList<PhysicsBody>()
    private var windOverride = Float.NaN
    private val colorTransform = ColorUtil.createColorTransform()

    init {
        setDistance(100f)
    }

    /**
     * imagePath, when set, replaces the default pages folder.
     */
    override fun pagesDirPath(): String = imagePath ?: super.pagesDirPath()

    override fun doLoad() {
        // Bodies are collected first so refreshWind finds them, then layout is requested.
        collectBodies()
        refreshWind()
        invalidateLayout()
    }

    override fun doUnload() {
        // Unloading disposes every body, so a reload builds new ones.
        releaseBodies()
        tempBodies.clear()
    }

    override fun doDetach() {
        // The listener is removed before the base detach, so no wind tick reaches a detached part.
        wind.changeEvent.remove(tickListener)
        super.doDetach()
    }

    override fun doContextChange(delta: ContextDelta) {
        super.doContextChange(delta)
        if (!delta.allChanged && !delta.weatherChanged) {
            if (delta.lightChanged) transformBodies()
            return
        }
        refreshWind()
    }

    private fun collectBodies() {
        val container = getContainer()
        val nChildren = container.children.size
        for (i in 0 until nChildren) {
            var sign = container.children[i]
            // Every top-level child must be a container, or the cast throws.
            val subcontainer = sign as DisplayObjectContainer
            val size = subcontainer.children.size
            for (j in 0 until size) {
                var dob = subcontainer.getChildAt(j)
                var body = createBody(dob)
                // With density 0.3, each plant has about a 30% chance to stay visible; hidden
                // plants still get bodies.
                if (density < 1f) dob.isVisible = Random.nextFloat() < density
                bodies.add(body)
            }
        }
    }

    private fun computeWind(): Float {
        var weight = wind.speed
        // A set override replaces the model's speed, and a NaN result gives zero force.
        if (!windOverride.isNaN()) weight = windOverride
        if (weight.isNaN()) return 0f
        return PhysicsUtils.computeWindForce(weight, 1.5f)
    }

    override fun onDispose() {
        super.onDispose()
        wind.dispose()
    }

    override fun doLayout() {
        // Layout before load is skipped, since doLoad requests it again.
        if (!isLoaded) return
        updatePivotLayout()
    }

    private fun createBody(dob: DisplayObject): PhysicsBody {
        val body = PhysicsBody(dob)
        body.setName(dob.name)
        // Weights are uniform from 4 to 12.
        body.setWeight(8 * Random.nextFloat() + 4)
        body.setFriction(0.9f)
        return body
    }

    private fun releaseBodies() {
        val n = bodies.size
        for (i in 0 until n) {
            bodies[i].dispose()
        }
        bodies.clear()
    }

    private fun getWindForce(): Float {
        return windForce
    }

    private fun updatePivotLayout() {
        val dob = getLandscapeView()
        val rightTopX = 0f
        getContainer().x = rightTopX
        val rightTopY = dob.getLandHeight()
        // Portrait is 1, anything else 2, as the view's orientation infos are keyed.
        val orientation = if (dob.width < dob.height) 1 else 2
        val orientationInfo = getLandscape().requireInfo().manifest.getOrientationInfo(orientation)
        val pivot = orientationInfo?.pivot
        // A manifest pivot y is in vector units and is scaled; without a pivot the land height is
        // used.
        val pivotTopY = if (pivot != null) {
            val y = pivot.y
            y * getVectorScale()
        } else {
            rightTopY
        }
        getContainer().y = pivotTopY + offsetY * getVectorScale()
        if (!scale4.isNaN()) getContainer().scale = scale4
        if (!leftX.isNaN()) getContainer().getChildByName("container_left_mc").x = leftX * getVectorScale()
        if (!rightX.isNaN()) getContainer().getChildByName("container_right_mc").x = rightX * getVectorScale()
    }

    private fun refreshWind() {
        windForce = computeWind()
        updateBodies()
    }

    private fun transformBodies() {
        // Plants are always colored as at distance 10, whatever the part's distance.
        context.findColorTransform(colorTransform, 10f)
        val n = bodies.size
        for (i in 0 until n) {
            val body = bodies[i]
            DisplayUtils.setColorTransform(body.getTarget(), colorTransform)
        }
    }

    private fun updateBodies() {
        val isPlay = isPlay()
        context.findColorTransform(colorTransform, 10f)
        val n = bodies.size
        for (i in 0 until n) {
            val body = bodies[i]
            body.isPlay = isPlay
            // Paused bodies are reset while still receiving the current wind and color.
            if (!isPlay) {
                body.reset()
            }
            body.setWind(windForce)
            val dob = body.getTarget()
            DisplayUtils.setColorTransform(dob, colorTransform)
        }
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        val n = bodies.size
        for (i in 0 until n) {
            bodies[i].isPlay = play
        }
        // The wind model only runs while playing, so the listener stops while paused.
        wind.setEnabled(play)
    }

    override fun doAttach() {
        val context = context
        // The wind model gets its context and listener before it is enabled, and layout is
        // validated after the base attach.
        wind.setContext(context)
        wind.changeEvent.add(tickListener)
        wind.setEnabled(isPlay())
        super.doAttach()
        validateLayout()
    }

    companion object
}
