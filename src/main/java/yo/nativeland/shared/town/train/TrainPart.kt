/*
 * Drives a steam locomotive's look and sound inside a landscape view. The constructor places the
 * engine armature, engineer figure and headlight in the loco container, and onInit then builds a
 * chimney smoke emitter and a low steam emitter. Each tick runs the engine animation at a rate
 * tied to the train's speed, turns the wheel parts by the distance travelled, and fades the steam
 * while the train moves. The train's waiting event restarts the steam, context changes feed
 * temperature and wind into both emitters, and color updates tint the parts, clouds and headlight
 * by depth.
 */
package yo.nativeland.shared.town.train

import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.smoke.DenseSmoke
import yo.nativeland.shared.town.man.BaseMan

class TrainPart(
    train: Train,
    landscapeView: LandscapeView,
    locoContainer: DisplayObjectContainer,
    private var engineArmature: Armature,
    engineer: BaseMan,
    private val headlight: DisplayObject,
) : SoundedTrain(train, landscapeView, locoContainer) {
    private val trainContainer = locoContainer
    private val hornSound = "train/train_horn_01"
    private val hornVolume = 1f
    private val steamSound = "train/steam_engine_loop.ogg"
    private val steamVolume = .09f
    /**
     * Each part is found by name in the loco container; if a name is missing, the cast of null to
     * a non-null type throws during construction.
     */
    private val bodyPart = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
    private val colorPart = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
    private val tenderPart = locoContainer.getChildByNameOrNull("tender_black") as DisplayObjectContainer
    private val tenderColorPart = locoContainer.getChildByNameOrNull("tender_color") as DisplayObjectContainer
    private val topPart = locoContainer.getChildByNameOrNull("top") as DisplayObjectContainer
    private val wheelPart = locoContainer.getChildByNameOrNull("wheel3") as DisplayObjectContainer
    private val bodyColorTransform = ColorUtil.createColorTransform()
    /**
     * Runs from 1 down toward 0 while the train moves, and sets steam size, particle scale and
     * spawn chance through updateSteamParams.
     */
    private var steamIntensity = 1f
    /**
     * Created in initSmoke; other members check isInitialized before touching it, unlike steam.
     */
    lateinit var smoke: DenseSmoke
        private set
    private lateinit var steam: DenseSmoke
    private var rotatedPart: DisplayObjectContainer

    private val playListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            // The event payload is read as a Boolean: true restarts steam at full intensity with a
            // hiss sound, false only resets the intensity.
            val play = o as Boolean
            if (play) {
                steam.setEmitting(play)
                setSteamIntensity(1f)
                train.playSound("train/train_steam", 1f)

            } else {
                setSteamIntensity(1f)
            }
        }
    }

    init {
        val animation = engineArmature.animation
        animation.playAnimation("default")
        animation.setTimeScale(1f)
        val scale = landscapeView.getVectorScale()
        val engineDisplay = engineArmature.display
        engineDisplay.x = -25.8f * scale
        engineDisplay.y = -157.35f * scale
        // Inserts the engine display just below the container's current topmost child.
        trainContainer.addChildAt(engineDisplay, trainContainer.children.size - 1)
        setScale5(18.725f * scale)
        vanLength = 471f * scale
        initWheels(trainContainer)
        rotatedPart = wheelPart.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer
        val myMan = engineer
        myMan.autodispose = true
        // Index 0 puts the engineer behind every other loco part.
        trainContainer.addChildAt(myMan, 0)
        myMan.x = 272 * scale
        myMan.y = -65 * scale
        headlight.x = 30 * scale
        headlight.y = -74 * scale
        headlight.name = "head_light"
        // The headlight gets an empty hit rectangle before it is added on top.
        headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        trainContainer.addChild(headlight)
    }

    private fun initSmoke() {
        // Smoke particles live in the train's grandparent, steam particles in its parent; a
        // container with the right name is reused, otherwise a new one is made, and it is added to
        // the parent in both cases.
        val parent = train.requireParent().requireParent()
        var smokePuffContainer = parent.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
        if (smokePuffContainer == null) {
            smokePuffContainer = DisplayObjectContainer()
            smokePuffContainer.name = "smokePuffContainer"
        }
        parent.addChild(smokePuffContainer)
        val spriteTree = checkNotNull(YoStage.instance.sceneController.landscapeShareTask.spriteTree)
        smoke = DenseSmoke(spriteTree.getTextures("Puff2"), smokePuffContainer)
        smoke.x = 47 * landscapeVectorScale
        smoke.y = -120 * landscapeVectorScale
        val scale = landscapeVectorScale * 1f
        smoke.scaleX = scale
        smoke.scaleY = scale
        // The emitter sits at index 0 of the train container, while its puffs go to the shared
        // puff container.
        trainContainer.addChildAt(smoke, 0)
        smoke.setIntensity(getSmokeScale())
        smoke.setWindSpeed(getWind())
        smoke.populate()
        smoke.setPlay(isPlay)
    }

    private fun initSteam() {
        val parent = train.parent ?: throw IllegalStateException("Required value was null.")
        var steamPuffContainer = parent.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
        if (steamPuffContainer == null) {
            steamPuffContainer = DisplayObjectContainer()
            steamPuffContainer.name = "steamPuffContainer"
        }
        parent.addChild(steamPuffContainer)
        val spriteTree = checkNotNull(YoStage.instance.sceneController.landscapeShareTask.spriteTree)
        steam = DenseSmoke(spriteTree.getTextures("Puff2"), steamPuffContainer)
        steam.x = 61 * landscapeVectorScale
        steam.y = -23 * landscapeVectorScale
        val scale = landscapeVectorScale * 1f
        steam.scaleX = scale
        steam.scaleY = scale
        // The offset is -200 times the sign of the train's direction, so it flips when the train
        // turns around.
        steam.offsetX = AngleUtil.getDirectionSign(train.direction) * -200f
        steam.offsetY = 0f
        updateSteamParams()
        trainContainer.addChildAt(steam, 0)
        steam.setIntensity(getSmokeScale())
        steam.setWindSpeed(getWind())
        steam.setEmitting(false)
        steam.setPlay(isPlay)
        // A train that is already stopped gets steam that is pre-filled and emitting at once,
        // rather than building up from empty.
        val stopped = train.isStopped()
        if (stopped) {
            steam.populate()
            steam.setEmitting(true)
            steam.sizeScale = 1f
        }
    }

    private fun getWind(): Float {
        val wind = context.windSpeed
        // A NaN wind speed is passed to the emitters as 0.
        if (wind.isNaN()) {
            return 0f
        }
        return wind
    }

    /**
     * The smokes' intensity is the air temperature, as for the village chimneys.
     */
    private fun getSmokeScale(): Float {
        return context.weather.temperature.value
    }

    private fun setSteamIntensity(value: Float) {
        // Returning on an equal value skips rebuilding the steam parameters.
        if (steamIntensity == value) return
        steamIntensity = value
        updateSteamParams()
    }

    private fun updateSteamParams() {
        steam.sizeScale = 1f * steamIntensity
        steam.emitDelay = 500
        steam.baseLifetime = 800
        steam.emitInterval = FloatRange(10f, 48f)
        val denominator = 100
        // Worked example: intensity 1 gives a centre of 0.75 and a delta of 0.75, so scaleRange is
        // 0 to 1.5 and spawnChance is 0.4; intensity 0 gives a range of 0 to 0.5 and a spawnChance
        // of 0.2.
        val delta = (0.25f + 0.5f * steamIntensity) / denominator * denominator
        val difficulty = 0.25f + 0.5f * steamIntensity
        steam.scaleRange = FloatRange(difficulty - delta, difficulty + delta)
        steam.spawnChance = 0.2f + steamIntensity * 0.2f
    }

    override val maxVolume: Float
        get() = steamVolume

    override val engineLoopSoundName: String
        get() = steamSound

    override val hornSoundName: String
        get() = hornSound

    override val hornInterval: Float
        get() = hornVolume

    override fun doPlayChange(isPlay: Boolean) {
        if (this::smoke.isInitialized) {
            smoke.setPlay(isPlay)
        }
        // steam is used here without a check, so this method relies on onInit having already run.
        steam.setPlay(isPlay)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // The listener is removed before the emitters are disposed, so a later waiting event
        // cannot reach a disposed steam emitter.
        train.waitingChangedEvent.remove(playListener)
        if (this::smoke.isInitialized && !smoke.isDisposed) {
            smoke.dispose()
        }
        if (!steam.isDisposed) {
            steam.dispose()
        }
    }

    override fun onContextChanged(delta: ContextDelta) {
        if (this::smoke.isInitialized) {
            // Temperature and wind go into the emitters before the base class handles the same
            // delta.
            smoke.setIntensity(getSmokeScale())
            smoke.setWindSpeed(getWind())
        }
        steam.setIntensity(getSmokeScale())
        steam.setWindSpeed(getWind())
        super.onContextChanged(delta)
    }

    override fun onInit() {
        super.onInit()
        initSmoke()
        initSteam()
        train.waitingChangedEvent.add(playListener)
    }

    override fun tick(dt: Long) {
        // The time scale is the speed divided by 0.05, so a vx of 0.05 plays at normal rate and a
        // stopped train freezes the engine animation.
        engineArmature.animation.setTimeScale(train.vx / 0.05f)
        if (isPlay) {
            engineArmature.advanceTime(dt)
        }
        // Every wheel part turns by the same angle; for example, vx 0.1, dt 16 and scale5 2 give f
        // = -3.2.
        val f = -(train.vx * dt.toFloat()) * getScale5()
        if (getFrontRotatedPart() != null) {
            getFrontRotatedPart()!!.rotation = getFrontRotatedPart()!!.rotation + f
        }
        if (getRearRotatedPart() != null) {
            getRearRotatedPart()!!.rotation = getRearRotatedPart()!!.rotation + f
        }
        rotatedPart.rotation = rotatedPart.rotation + f
        // While moving, intensity falls by 0.001 per millisecond, so a dt of 20 removes 0.02 and
        // full steam fades in about one second. Once it drops below 0, it is reset to 1 and
        // emission stops, so the next wait starts at full strength.
        val shouldStopSteamEmitting = steam.isEmitting() && !train.isStopped() && !steamIntensity.isNaN()
        if (shouldStopSteamEmitting) {
            setSteamIntensity(steamIntensity - dt.toFloat() * 0.001f)
            steam.sizeScale = 1f * steamIntensity
            if (steamIntensity < 0f) {
                setSteamIntensity(1f)
                steam.setEmitting(false)
            }
        }
        super.tick(dt)
    }

    override fun updateColorTransform() {
        if (stage == null) {
            return
        }
        // Depth is worldZ divided by the projector zoom, and the same value picks both the body
        // transform and the light transform.
        val d = worldZ / landscapeView.projector.zoom
        context.findColorTransform(bodyColorTransform, d)
        if (this::smoke.isInitialized) {
            val cloudParent = smoke.getParentContainer()
            val cloudColor = cloudParent.requestColorTransform()
            // The smoke cloud takes a fixed tint multiplied by the body transform, so it follows
            // the scene's lighting.
            ColorUtil.setTint(cloudColor, 0x6e6d68)
            ColorUtil.multiply(cloudColor, bodyColorTransform, cloudColor)
            cloudParent.applyColorTransform()
        }
        val steamParent = steam.getParentContainer()
        steamParent.setColorTransform(bodyColorTransform)
        bodyPart.setColorTransform(bodyColorTransform)
        colorPart.setColorTransform(bodyColorTransform)
        tenderPart.setColorTransform(bodyColorTransform)
        tenderColorPart.setColorTransform(bodyColorTransform)
        topPart.setColorTransform(bodyColorTransform)
        engineArmature.display.setColorTransform(bodyColorTransform)
        frontWheel?.setColorTransform(bodyColorTransform)
        rearWheel?.setColorTransform(bodyColorTransform)
        wheelPart.setColorTransform(bodyColorTransform)
        // The headlight shows only at night, and only then is its light transform computed.
        headlight.isVisible = context.sky.isNight()
        if (headlight.isVisible) {
            val ct = headlight.requestColorTransform()
            context.findColorTransform(ct, d, "light")
            headlight.applyColorTransform()
        }
    }
}
