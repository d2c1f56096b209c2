/*
 * Defines a sea creature actor that takes its size, depth and jump shape from an AnimalInfo and
 * plays one jump as a script. The sprite sits in a clip container whose rect ends at y = 0, and
 * that container also feeds a reflection registered with the ocean landscape. doAdded must run
 * before startSplash, since it creates the reflection and the three particle effects that
 * SplashScript drives. Each tick the script moves the sprite along a parabola, moves a water
 * ripple point under it, starts the effects and one sound at set progress points, then finishes.
 */
package yo.nativeland.ocean

import kotlin.math.abs
import kotlin.math.atan
import kotlin.random.Random
import rs.core.App
import rs.core.FloatRange
import rs.core.event.DeltaEvent
import rs.core.random.RandomUtils
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.parts.water.real.InteractiveRipple
import yo.lib.mp.gl.landscape.parts.water.real.WaterLayer

open class OceanAnimal(oceanLife: OceanLifePart, name: String, info: AnimalInfo) : LandscapeActor(oceanLife.view, DisplayObjectContainer()) {
    val ocean: OceanLifePart = oceanLife
    val info: AnimalInfo = info
    /**
     * Random factor that scales both the jump height and the slope used for rotation.
     */
    var jumpScale: Float = 1f
    /**
     * Added to the sprite rotation each tick; nothing in this class changes it from 0.
     */
    protected var offset: Float = 0f
    public lateinit var reflection: LandscapeReflection.ReflectionItem
    private val clipContainer = DisplayObjectContainer()
    private val sprite: TextureBitmap

    /**
     * Casts the landscape to OceanLandscape, so a landscape of another type throws
     * ClassCastException.
     */
    private val oceanLandscape: LandscapeReflection
        get() = (ocean.landscape as OceanLandscape).reflection

    init {
        isZOrderUpdateEnabled = true
        this.worldY = 0f
        // Direction 1 or 2 with equal chance; SplashScript uses the matching directionSign to
        // place the ripple point.
        this.direction = if (Random.nextFloat() < 0.5f) 1 else 2
        this.worldZ = RandomUtils.inRange(info.zRange)
        this.jumpScale = RandomUtils.inRange(this.info.jumpHeightRange)
        // Throws IllegalStateException if the sprite tree has no object with this name.
        sprite = checkNotNull(oceanLife.spriteTree.findDisplayObject(name)) as TextureBitmap
        clipContainer.addChild(sprite)
        container.addChild(clipContainer)
        val k = 8f
        // With k = 8 the rect spans 16 widths by 8 heights starting 8 heights up, so it ends at y
        // = 0 and hides the sprite once it moves below that line.
        clipContainer.clipRect = Rect2(-k * sprite.width, -k * sprite.height, 2 * k * sprite.width, k * sprite.height)
        val contentScaling = Point2()
        DisplayUtils.getGlobalScale(content, contentScaling)
        // Cancels the parent's global x scale: a global scale of 2 and length 4 give 10 / 2 * 4 *
        // 1.5 = 30.
        scale = 10 / contentScaling.data[0] * info.length * 1.5000001f
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        val delta = checkNotNull(event).delta as ContextDelta
        // Only full or lighting changes alter the tint; other deltas are ignored.
        if (!delta.allChanged && !delta.lightChanged) return
        refreshColorTransform()
    }

    private fun refreshColorTransform() {
        val ct = content.requestColorTransform()
        // The tint is looked up by worldZ, so depth changes the colour.
        context.findColorTransform(ct, worldZ)
        content.applyColorTransform()
    }

    /**
     * Picks a random global x across the renderer width and converts it into the ocean view
     * container's space; only screenX changes.
     */
    open fun updateScreenPosition() {
        val random = Random.Default
        var x = context.renderer.width * random.nextFloat()
        var globalPoint = Point2(x, 0f)
        val oceanView = ocean.view;
        val localPoint = oceanView.getContainer().globalToLocal(globalPoint, globalPoint)
        this.screenX = localPoint.data[0]
    }

    public fun placeRandomly(x0: Float, z0: Float, zScale: Float) {
        var width = landscapeView.width
        val wScale = zScale * width
        // zRange 100..300 with zScale 0.5 gives height 50, so worldZ lands within z0 ± 50.
        var height = zScale * 0.5f * (info.zRange.max - info.zRange.min);
        worldZ = z0 + RandomUtils.between(-height, height)
        // zScale 0.5 on a 1000-wide view puts screenX within x0 ± 250.
        screenX = x0 + RandomUtils.between(-wScale, wScale) * 0.5f
        autoSizeAndHitArea()
    }

    fun startSplash() {
        runScript(SplashScript(this))
    }

    override fun doAdded() {
        super.doAdded()
        refreshColorTransform()
        context.changeEvent.add(::onLandscapeContextChange)
        // Wrapping clipContainer makes the reflection mirror only the unclipped part of the
        // sprite.
        reflection = LandscapeReflection.ReflectionItem(clipContainer)
        reflection.alpha = 0.4f
        oceanLandscape.addReflection(reflection)
        splash0 = AnimalParticleEffect(this)
        splash1 = AnimalParticleEffect(this)
        splash2 = AnimalParticleEffect(this)
        addChild(splash0)
        addChild(splash1)
        addChild(splash2)
        splash0.setSpeedScale(0.7f)
        splash1.setSpeedScale(1f)
        splash2.setSpeedScale(0.7f)

        splash2.particles.setSpeed(1.5f)
        splash2.setEmissionScale(1.9f)
        // splash0 tilts toward the sign of jumpWidth and is the only effect started here;
        // SplashScript starts the other two.
        splash0.particles.setAngle(45f * Math.signum(info.jumpWidth), 30f)
        splash1.particles.setAngle(0f, 70f)
        splash2.particles.setAngle(0f, 20f)
        splash1.particles.setAlpha(0.75f)
        // splash0 and splash2 get half of splash1's alpha, i.e. 0.375.
        splash0.particles.setAlpha(0.5f * splash1.particles.getAlpha())
        splash2.particles.setAlpha(0.5f * splash1.particles.getAlpha())
        val k = sprite.width / scale
        splash1.x = k * info.splashDistance;
        splash2.x = splash1.x;
        splash0.start()
    }

    override fun doStageRemoved() {
        // Undoes doAdded: the listener and reflection added there are removed here.
        context.changeEvent.remove(::onLandscapeContextChange)
        super.doStageRemoved()
        oceanLandscape.removeReflection(reflection)
    }

    /**
     * Taps are ignored.
     */
    override fun doTap(e: TouchEvent) {
    }

    companion object {
        /**
         * zRange sets depth and placement spread, length drives scale and sound choice, duration
         * and jumpWidth set timing and reach, yBias shifts the path in sprite heights, and
         * angularDamping scales the slope before atan.
         */
        data class AnimalInfo(
            val delay: Float,
            val zRange: FloatRange,
            val length: Int,
            val duration: Float,
            val angularDamping: Float,
            val jumpWidth: Float,
            val jumpHeightRange: FloatRange,
            val yBias: Float,
            val splashDistance: Float
        )
    }

    class SplashScript(private var animal: OceanAnimal): Actor2dScript(animal) {
        private var startTime = 0L
        private var baseRotation = 0f
        private var soundId = -1
        private val water: WaterLayer
            get() = animal.ocean.water;
        /**
         * soundId below holds the id of the ripple point this hands out.
         */
        private val waterPart: InteractiveRipple = water.getTouchWaves()
        private var durationScale = 1f;
        private var quietSound = "ocean/splash2.ogg"
        private var loudSound = "ocean/splash1.ogg"
        private var splashed = false
        /**
         * Seconds since the script started, shared by the jump path and all three particle
         * effects.
         */
        private var time = 0f

        override fun doFinish() {
            super.doFinish()
            waterPart.removePoint(soundId)
        }

        override fun doStart() {
            animal.sprite.rotation = baseRotation
            // Starts two heights below the origin, inside the clipped area, so nothing shows
            // before the first tick.
            animal.sprite.y = 2f * animal.sprite.height
            startTime = App.currentTimeMs()
            soundId = waterPart.addPoint()
            // With the usual lerp, a positive jumpWidth makes both ends equal, so durationScale is
            // 2 * jumpWidth, e.g. 6 for jumpWidth 3.
            durationScale = 2f * MathUtil.lerp(abs(animal.info.jumpWidth), animal.info.jumpWidth, animal.jumpScale)
        }

        override fun doTick(deltaTime: Long) {
            time += deltaTime * 0.001f
            animal.splash0.setTime(time)
            animal.splash1.setTime(time)
            animal.splash2.setTime(time)
            if (checkNotNull(animal.stage).renderer.shouldDraw()) {
                val stage = checkNotNull(animal.stage);
                val stageRenderer = stage.renderer;
                animal.splash0.render(stageRenderer, stageRenderer.projectionMatrix);
                animal.splash1.render(stageRenderer, stageRenderer.projectionMatrix);
                animal.splash2.render(stageRenderer, stageRenderer.projectionMatrix)
            }
            // The jump is a parabola: t goes from -1 to 1 while progress goes from 0 to 1
            var progress = time / (animal.info.duration * durationScale * 0.25f)
            var k = 1 / (animal.info.jumpWidth * animal.info.jumpWidth)
            var t = 2 * progress - 1
            var deriv = 2 * k * t * animal.jumpScale
            // Zero at t = -1 and t = 1, peaking at -jumpScale heights at t = 0; with duration 1
            // and jumpWidth 3 the divisor is 1.5, so the peak comes at 0.75 s.
            animal.sprite.y = animal.sprite.height * (t*t - 1) * animal.jumpScale
            animal.sprite.y += animal.sprite.height * animal.info.yBias;
            // x keeps growing past progress 1 while the sprite sinks out of the clip.
            animal.sprite.x = animal.sprite.width * progress * animal.info.jumpWidth
            animal.sprite.rotation =
                (atan(deriv * animal.info.angularDamping) + animal.offset)
            // Shift the actor to the sprite for a moment to move the water ripple point under it
            var x0 = actor.worldX
            actor.worldX = x0 + animal.sprite.x * actor.directionSign
            var p = Point2(actor.screenX, actor.getScreenY())
            // The ripple point takes screen position as fractions of the landscape view size.
            p.data[0] = p.data[0] / water.landscapeView.width
            p.data[1] = p.data[1] / water.landscapeView.height
            waterPart.updatePoint(water, p, soundId)
            actor.worldX = x0
            if (!splashed) {
                // Checked on every tick past 0.65, so if the water is not liquid the splash and
                // sound wait until it is.
                if (progress > 0.65f && water.state == WaterLayer.WaterState.LIQUID) {
                    animal.splash1.start()
                    splashed = true
                    val soundController = checkNotNull(animal.context.soundHandle);
                    val big = animal.info.length > 10
                    val soundName = if (big) loudSound else quietSound;
                    // worldZ 100 gives k = 0.8, so 0.64 * 0.5 * 0.7 = 0.224 for a big animal.
                    var k = 1 - animal.worldZ / 500
                    var volume = k * k;
                    volume *= 0.5f
                    volume *= if (big) 0.7f else 0.4f
                    // Pan maps screenX 0..view width to -1..1.
                    soundController.play(soundName, volume, 2 * actor.screenX / animal.landscapeView.width - 1, 0);
                }
            }
            if (!animal.splash2.isRunning()) {
                if (progress > 0.95f) animal.splash2.start()
            }
            // At progress 2.5 (t = 4) the sprite is far below the clip line; finish runs doFinish,
            // which frees the ripple point.
            if (progress > 2.5f) {
                finish()
                actor.exited()
                return
            }

        }
    }

    /**
     * Created in doAdded; reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var splash0: AnimalParticleEffect
    private lateinit var splash1: AnimalParticleEffect
    private lateinit var splash2: AnimalParticleEffect
}
