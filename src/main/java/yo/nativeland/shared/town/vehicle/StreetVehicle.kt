/*
 * Drives a vehicle along a street lane. placeAt registers it with a StreetSlot and the StreetLife
 * actor list, choosing speed, depth, direction and screen x. The protected helpers
 * accelerateTowards and moveForward change its speed and position, and moveForward calls exited
 * once the vehicle passes an edge. An optional headlight and ground light mask follow it through
 * updateLightPosition. updateColorTransform tints parts and lights by depth and by whether the sky
 * is dark, and runs on placement and when the vehicle is added to the stage.
 */
package yo.nativeland.shared.town.vehicle

import kotlin.math.abs
import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.sound.Sound
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.street.StreetLife
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.shared.town.street.StreetSlot

/**
 * The graphic is taken from the actors sprite tree by symbolName, and the cast throws if that
 * symbol is absent.
 */
abstract class StreetVehicle(val streetLife: StreetLife, symbolName: String, private val sizeFactor: Float): WheeledVehicle(streetLife.landscapeView, streetLife.actorsSpriteTree.findDisplayObject(symbolName) as DisplayObject, sizeFactor) {

    var currentStreet: StreetSlot? = null
    /**
     * True while the sky is dark; set by updateColorTransform and used for headlight and mask
     * visibility.
     */
    protected var active = false
        private set

    private var headLight: DisplayObject? = null
    private var groundLightMask: DisplayObject? = null
    private var headLightOffset: Point2? = null
    var symbolNames: Array<String>? = null
    var fallbackSymbols: Array<String>? = null
    private var engineSound: Sound? = null
    /**
     * Unscaled content width measured at construction, replaceable through setBaseWidth.
     */
    private var baseWidth = Float.NaN
    /**
     * Indices passed to ColorUtil.setColor for the two color layers.
     */
    var colorLayer1Index = -1
    var colorLayer2Index = -1
    protected var minSpeed = Float.NaN
    protected var layerColorTransform = ColorUtil.createColorTransform()
    protected var baseColorTransform = ColorUtil.createColorTransform()
    protected var lightColorTransform = ColorUtil.createColorTransform()
    /**
     * Volume scale used when a tap picks a random sound.
     */
    private var soundVolume2 = 1f
    val targetSpeedRange: FloatRange

    private var bodyClip: DisplayObject? = null
    private var frontClip: DisplayObject? = null
    private var backClip: DisplayObject? = null
    private var colorLayerClip: DisplayObject? = null
    private var colorLayer2Clip: DisplayObject? = null

    init {
        val e0 = landscapeView.vectorScale
        baseWidth = DisplayUtils.getWidth(content)
        vx = 0f
        this.projector = streetLife.landscapeView.projector
        isZOrderUpdateEnabled = true

        // Speeds scale with vectorScale: at scale 2 the range becomes 0.16 to 0.30.
        targetSpeedRange = FloatRange(baseSpeedRange.min * e0, baseSpeedRange.max * e0)
        minSpeed = 0.0001f * e0
        setOffsetX(500 * e0)

        // Any of these named parts may be missing, and updateColorTransform then skips it.
        bodyClip = container.getChildByNameOrNull("body")
        frontClip = container.getChildByNameOrNull("front")
        backClip = container.getChildByNameOrNull("back")
        colorLayerClip = container.getChildByNameOrNull("colorLayer")
        colorLayer2Clip = container.getChildByNameOrNull("colorLayer2")
    }

    private fun updateLightPosition() {
        val light = headLight
        val offset = headLightOffset
        val mask = groundLightMask
        if (light == null || offset == null || mask == null) {
            return
        }

        // The light point plus offset goes to global space and then into the mask parent's space,
        // so the mask lines up however it is parented; all three values must be set.
        val pt = Point2(light.x + offset.data[0], light.y + offset.data[1])
        val globalPt = localToGlobal(pt, pt)
        val parent = mask.parent ?: throw IllegalStateException("Required value was null.")
        val localPt = parent.globalToLocal(globalPt, globalPt)
        mask.x = localPt.data[0]
        mask.y = localPt.data[1]
    }

    fun randomiseLocation(fromEdge: Boolean, street: StreetSlot? = null) {
        val location = StreetLocation()
        location.place = street ?: pickStreet()
        if (fromEdge) {
            location.anchor = 1
        } else {
            // A random x anywhere between the two edges, mirroredOffsetX and posX.
            location.x = mirroredOffsetX + (posX - mirroredOffsetX) * Random.nextFloat()
        }

        placeAt(location)
    }

    private fun randomiseSound() {
        setSymbolWithScale(symbolNames?.let {
            RandomUtils.requireRandomElement(it)
        }, soundVolume2)
    }

    protected fun addHeadLight(x: Float, y: Float) {
        // Coordinates are given unscaled and multiplied by vectorScale times sizeFactor. The
        // HeadLight symbol must exist or the cast throws; the ground mask is optional and drawn at
        // half opacity.
        val vectorScale = landscapeView.vectorScale * sizeFactor
        val headLight = streetLife.actorsSpriteTree.findDisplayObject("HeadLight") as DisplayObject
        headLight.x = x * vectorScale
        headLight.y = y * vectorScale
        headLight.name = "head_light"
        this.headLight = headLight
        addChild(headLight)

        val groundHeadLightMask = streetLife.actorsSpriteTree.findDisplayObject("GroundHeadLightMask")
        if (groundHeadLightMask != null) {
            groundHeadLightMask.name = "ground_light_mask"
            groundHeadLightMask.alpha = 0.5f
            addChild(groundHeadLightMask)
        }
        groundLightMask = groundHeadLightMask
    }

    /**
     * Lets subclasses shift the screen x chosen by placeAt; returns it unchanged here.
     */
    protected open fun adjustScreenX(x: Float): Float {
        return x
    }

    fun getScaledWidth(): Float {
        // abs keeps the width positive when mirroring makes scaleX negative.
        return baseWidth * abs(scaleX)
    }

    protected fun setSymbol(symbol: String?) {
        setSymbolWithScale(symbol, 1f)
    }

    fun setSymbolWithScale(symbol: String?, scale: Float) {
        // A null symbol falls back to a random fallback symbol; with no fallbacks either, nothing
        // plays.
        playSound(symbol ?: (fallbackSymbols?.let { RandomUtils.requireRandomElement(it) } ?: return), scale)
    }

    open fun initTargetSpeed() {
        // An existing speed is kept; only an unset one is drawn from targetSpeedRange.
        if (getSpeed().isNaN()) {
            setSpeed(RandomUtils.randomInRange(targetSpeedRange))
        }
    }

    fun pickStreet(): StreetSlot {
        // nextFloat is below 1, so the index stays under the size, but carStreetIndices must not
        // be empty.
        val streetIndex = streetLife.carStreetIndices[(Random.nextFloat() * streetLife.carStreetIndices.size).toInt()]
        val streetWithLanes = streetLife.streets[streetIndex] as StreetWithLanes
        // Lane 0 is used unless the street has exactly two lanes, in which case either lane is
        // picked with equal chance. The street must be a StreetWithLanes or the cast throws.
        val lanesNumber = if (streetWithLanes.lanes.size != 2) {
            0
        } else if (Random.nextFloat() < 0.5) {
            0
        } else {
            1
        }
        return streetWithLanes.lanes[lanesNumber]
    }

    protected fun setTargetSpeedRange(min: Float, max: Float) {
        val e0 = landscapeView.vectorScale
        // Stored in scaled units, as in init.
        targetSpeedRange.set(min * e0, max * e0)
    }

    fun placeAt(loc: StreetLocation) {
        val toStreet = loc.place ?: throw IllegalStateException("Required value was null.")
        val locationX = loc.x
        val place = loc.anchor
        val locationZ = loc.z
        // Placing onto the current street does nothing, so a new x, z or anchor is ignored.
        if (currentStreet === toStreet) {
            return
        }
        // Leaves the previous street's vehicles and the actor list before joining the new ones
        // below.
        if (currentStreet != null) {
            streetLife.removeActor(this)
            currentStreet?.vehicles?.remove(this)
        }
        currentStreet = toStreet
        if (getSpeed().isNaN()) {
            setSpeed(RandomUtils.randomInRange(targetSpeedRange))
        }
        val random = Random.nextFloat()
        // Without a given z, depth falls uniformly across the street: minZ 10, maxZ 20 and random
        // 0.3 give 13.
        worldZ = if (locationZ.isNaN()) {
            toStreet.minZ + (toStreet.maxZ - toStreet.minZ) * random
        } else {
            locationZ
        }
        var streetDirection = toStreet.direction
        // Mirror mode 1 reverses the street's direction unless either keep flag in CoreConfig is
        // set.
        if (!CoreConfig.keepDirection && !CoreConfig.keepStreetDirection && streetLife.mirrorMode == 1) {
            streetDirection = AngleUtil.flipDirection(streetDirection)
        }
        direction = streetDirection
        screenX = adjustScreenX(when (place) {
            // Edge places use posX, except place 1 heading in direction 2, which starts at mirroredOffsetX.
            // Any other place uses the given screen x.
            1, 2 -> if (place != 1 || streetDirection != 2) {
                posX
            } else {
                mirroredOffsetX
            }
            else -> locationX
        })
        // Light and colors are refreshed only after direction, position and depth are set.
        updateLightPosition()
        streetLife.addActor(this)
        toStreet.vehicles.add(this)
        updateColorTransform()
    }

    fun setSoundVolume(value: Float) {
        soundVolume2 = value
    }

    protected fun setHeadLightOffset(x: Float, y: Float) {
        val vectorScale = landscapeView.vectorScale * sizeFactor
        if (headLightOffset == null) {
            headLightOffset = Point2()
        }
        val pt = headLightOffset ?: throw IllegalStateException("Required value was null.")
        pt.data[0] = x * vectorScale
        pt.data[1] = y * vectorScale
    }

    protected fun setBaseWidth(width: Float) {
        baseWidth = width * (landscapeView.vectorScale * sizeFactor)
    }

    override fun doDispose() {
        // The mask is removed from whatever parent holds it.
        if (groundLightMask != null) {
            val parent = groundLightMask?.parent
            parent?.removeChild(groundLightMask!!)
            groundLightMask = null
        }
        currentStreet?.let {
            it.vehicles.remove(this)
            currentStreet = null
        }
        // The engine sound is cancelled before the base dispose.
        engineSound?.cancel()
        engineSound = null
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateColorTransform()
    }

    protected fun moveForward(timeDelta: Float) {
        // Wheel parts turn by an angle proportional to the distance covered, and front and rear
        // get the same angle.
        val distance = this.vx * timeDelta
        val sign = directionSign.toFloat()
        val newX = screenX + distance * sign
        screenX = newX
        val angle = distance * getScale5()
        val vxLayer = getFrontRotatedPart()
        if (vxLayer != null) {
            vxLayer.rotation = vxLayer.rotation + angle
        }
        val vxLayer2 = getRearRotatedPart()
        if (vxLayer2 != null) {
            vxLayer2.rotation = vxLayer2.rotation + angle
        }
        updateLightPosition()
        // Exits once screenX moves past posX with positive sign or below mirroredOffsetX with
        // negative sign.
        if ((sign > 0 && newX > posX) || (sign < 0 && newX < mirroredOffsetX)) {
            exited()
        }
    }

    protected fun accelerateTowards(delta: Float, target: Float, accel: Float) {
        if (target.isNaN()) {
            return
        }
        if (vx == target) {
            return
        }
        var value = if (vx < target) accel else -accel
        value *= delta
        // The product stays positive only while the step falls short of target. Example: vx 0.1,
        // target 0.12, accel 0.0015 and delta 10 give a step of 0.015 and vx 0.115; the next step
        // would reach 0.13, so vx is set to 0.12.
        if ((target - (vx + value)) * value > 0) {
            vx += value
        } else {
            vx = target
        }
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            // Pausing play also pauses the engine sound.
            super.isPlay = value
            engineSound?.let {
                it.isPaused = !value
            }
        }

    override fun onTapped() {
        randomiseSound()
    }

    override fun updateColorTransform() {
        val context = landscapeView.context
        // Depth divided by zoom selects the tints, and the dark-sky flag decides whether headlight
        // and mask show.
        active = context.sky.isDark
        val distance = worldZ / landscapeView.projector.zoom
        context.findColorTransform(baseColorTransform, distance)
        context.findColorTransform(lightColorTransform, distance, "light")
        bodyClip?.setColorTransform(baseColorTransform)
        frontClip?.setColorTransform(baseColorTransform)
        backClip?.setColorTransform(baseColorTransform)
        frontWheel?.setColorTransform(baseColorTransform)
        rearWheel?.setColorTransform(baseColorTransform)
        // Both color layers reuse the same layerColorTransform object, tinted by index and then
        // combined with the distance-based base transform.
        colorLayerClip?.let {
            ColorUtil.setColor(layerColorTransform, colorLayer1Index)
            ColorUtil.concat(layerColorTransform, baseColorTransform)
            it.setColorTransform(layerColorTransform)
        }
        colorLayer2Clip?.let {
            ColorUtil.setColor(layerColorTransform, colorLayer2Index)
            ColorUtil.concat(layerColorTransform, baseColorTransform)
            it.setColorTransform(layerColorTransform)
        }
        headLight?.let {
            it.isVisible = active
            it.setColorTransform(if (active) lightColorTransform else baseColorTransform)
        }
        container.getChildByNameOrNull("rear_light")?.setColorTransform(lightColorTransform)
        container.getChildByNameOrNull("shadow")?.setColorTransform(baseColorTransform)
        groundLightMask?.let {
            it.isVisible = active
            it.setColorTransform(lightColorTransform)
        }
    }

    companion object {
        /**
         * Shared by all street vehicles, so each instance gets the next number in construction
         * order.
         */
        private var instanceCounter = 0
        private val baseSpeedRange = FloatRange(0.08f, 0.15f)
    }

    /**
     * Runs after the first init block, producing names such as the content name followed by "-3".
     */
    init {
        name = this.content.name + "-" + instanceCounter
        instanceCounter++
    }
}
