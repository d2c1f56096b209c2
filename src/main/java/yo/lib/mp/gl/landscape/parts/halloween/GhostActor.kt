/*
 * A figure that fades in, bobs and fades out on its own, and fires tweenQueue once it has gone.
 * start() arms it: it picks a random bob speed, sets the countdown from lifeSpan and records
 * baseY. tick() then moves alpha toward targetAlpha, runs the countdown, applies any jump velocity
 * and adds the sine bob. Light changes in the context and start() both recompute the colour
 * transforms and targetAlpha through updateAppearance(). A tap calls jump() and plays a panned
 * reaction sound, which needs identityVolumeZ to be set first.
 */
package yo.lib.mp.gl.landscape.parts.halloween

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView

class GhostActor(landscapeView: LandscapeView, cont: DisplayObject, name: String) : LandscapeActor(landscapeView, cont) {
    private var state = 0
    var glowing = false
    private val body: DisplayObject
    private val face: DisplayObject
    private var countdown = (-1f)
    private var bodyAlpha = 1f
    private var targetAlpha = 1f
    private var active = false
    private val fadeSpeed = 0.0002f
    private var bobSpeed = 0.0001f
    private var baseY = 0f
    private var phase = 0f
    private var bobOffset = 0f
    /**
     * Depth at which a reaction sound plays at full volume; while it is still NaN, a tap throws
     * from playReactSound.
     */
    var identityVolumeZ = Float.NaN
    var tweenQueue = FunctionSignal<ActorEvent>()

    private val brightColor = ColorUtil.createColorTransform()

    private val darkColor = ColorUtil.createColorTransform()

    var useBrightColor: Boolean = true
    private var reactSounds = arrayOf<String>("man_react-01", "woman_react-01", "dog-08", "horse_neigh-01")
    private val pointerDispatcher: TapListener = TapListener()

    private val contextListener: ObjectEventListener<DeltaEvent> = ObjectEventListener<DeltaEvent> { value ->
        val delta = value.delta as ContextDelta
        if (delta.allChanged || delta.lightChanged) updateAppearance();
    };

    private val pointerListener = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            jump()
            playReactSound()
        }
    }

    /**
     * How long it stays (in milliseconds)
     */
    var lifeSpan: Float = 5000f

    private fun disappear() {
        worldY = baseY
        // Puts the figure back at its resting height; the disappeared state makes every later tick
        // return early.
        state = STATE_DISAPPEARED
        tweenQueue.fire(ActorEvent("ghost", this))
    }

    private fun playReactSound() {
        val context = landscapeView.context
        val soundHandle = context.soundHandle ?: return
        val sound = RandomUtils.requireRandomElement(reactSounds)
        val stageX = this.screenX
        // Maps screen x across the view onto -1..1: x=300 in a 600-wide view gives 0, the centre.
        var pan = (stageX / landscapeView.getWidth()) * 2 - 1
        var z = identityVolumeZ
        if (z.isNaN()) {
            throw Error("identityVolumeZ is not defined")
        }
        // Volume falls with the square of the depth ratio: identityVolumeZ=100 and worldZ=200 give
        // 0.25.
        val zScale = z * z / (this.worldZ * this.worldZ)
        val volume = 1f * zScale
        soundHandle.play("core/$sound", volume, pan, 0)
    }

    private fun updateTargetAlpha() {
        targetAlpha = if (landscapeView.context.sky.isDark) 1f else 0.7f
        // An inactive figure aims for 0, so tick fades it out and then calls disappear().
        if (!active) targetAlpha = 0f
    }

    private fun updateAppearance() {
        var distance = distanceMeters
        if (distance.isNaN())  {
            // Without a set distance, the distance is estimated from world z and projector zoom.
            distance = worldZ / landscapeView.requireProjector().zoom
        }
        val context = landscapeView.context
        context.findColorTransform(brightColor, distance)
        context.findColorTransform(darkColor, distance, "light")
        body.setColorTransform(if (useBrightColor) brightColor else darkColor)
        body.alpha = bodyAlpha
        face.setColorTransform(if (glowing) brightColor else darkColor)
        face.alpha = 1f
        updateTargetAlpha()
    }

    override fun doDispose() {
        landscapeView.context.changeEvent.removeListener(this.contextListener)
        this.pointerDispatcher.detach()
        super.doDispose()
    }

    fun start() {
        this.bobSpeed = 0.1f
        // The base rate is 0.1 cycles per second, raised to 0.2 half the time; a later 20% roll
        // sets 0.6 over either value, and the division by 1000 turns it into cycles per
        // millisecond.
        if (Random.nextDouble() < 0.5)  {
            this.bobSpeed = 0.2f
        }
        if (Random.nextDouble() < 0.2)  {
            this.bobSpeed = 0.6f
        }
        this.bobSpeed = this.bobSpeed / 1000f
        this.active = true
        this.state = STATE_ACTIVE
        countdown = lifeSpan
        baseY = worldY
        bobOffset = 0f
        vy = 0.0f
        updateAppearance()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (state == STATE_DISAPPEARED) return;
        if (alpha != targetAlpha)  {
            // At fadeSpeed 0.0002 a full fade from 1 to 0 takes 5000 ms, for example about 0.0032
            // per 16 ms frame.
            var da = fadeSpeed * dt
            if (targetAlpha < alpha) da = -da
            alpha = alpha + da
            // The step may overshoot; going up past the target, or down below it, counts as
            // passed, and alpha is clamped to the target.
            var passedTargetAlpha = (da > 0) == (alpha > targetAlpha)
            if (passedTargetAlpha) {
                alpha = targetAlpha
                if (targetAlpha == 0f && !active) {
                    disappear()
                }
            }
        }
        // disappear() may have just run during the fade step above.
        if (state == STATE_DISAPPEARED) return;
        countdown -= dt
        // On expiry a figure that is already invisible leaves at once; otherwise its target drops
        // to 0 and the fade finishes the job.
        if (countdown < 0)  {
            countdown = -1f
            active = false
            if (alpha == 0f) {
                disappear()
                return
            } else {
                updateTargetAlpha()
            }
        }
        val gravity = landscapeView.vectorScale
        // After jump() vy is negative, so dy is negative and bobOffset grows, which lifts the
        // figure because worldY = baseY - bobOffset. The positive acceleration brings it back
        // down, and landing at 0 stops the jump.
        if (vy != 0f)  {
            val acceleration = this.zScale * 0.00002f * gravity
            val dv: Float = acceleration * dt
            vy += dv
            val dy: Float = vy * dt
            bobOffset = max(0f, bobOffset - dy)
            if (bobOffset == 0f)  {
                this.vy = 0.0f
            }
        }
        // Phase wraps in [0,1); the bob swings 10 units scaled by zScale and vectorScale either
        // way around the jump height.
        phase = (phase + bobSpeed * dt) % 1f
        val bob = sin(phase * PI * 2) * 10 * this.zScale * gravity
        val wy = baseY - (bobOffset + bob);
        worldY = wy.toFloat()
    }

    fun setBodyAlpha(value: Float) {
        bodyAlpha = value
        body.alpha = value
    }

    fun jump() {
        vy = (this.zScale * -0.15 * landscapeView.vectorScale).toFloat()
        // Each tap also extends the stay by 5000 ms, even after the countdown has run out and the
        // figure is fading.
        countdown += 5000f
    }

    init {
        // The container must hold children named "body" and "face"; the casts throw if either is
        // missing.
        this.body = this.container.getChildByNameOrNull("body") as DisplayObject
        this.face = this.container.getChildByNameOrNull("face") as DisplayObject
        this.name = name
        this.isInteractive = true
        this.body.alpha = 0.6f
        landscapeView.context.changeEvent.addListener(this.contextListener)

        updateAppearance()
        // Starts invisible so that the fade in tick() brings it in once start() sets active.
        alpha = 0f

        pointerDispatcher.attach(this, pointerListener)
    }

    companion object {
        private const val STATE_ACTIVE = 1
        private const val STATE_DISAPPEARED = 2
    }
}
