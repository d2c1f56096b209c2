/*
 * Moves one ship sprite across the ocean landscape. The constructor picks a random depth, a scale
 * and a signed speed from its VesselInfo, placeByMode sets the starting x, and runController
 * attaches a VesselController script that moves the sprite on each tick. The controller bobs and
 * rolls the content with sine waves scaled by wind, and feeds the vessel's normalized screen
 * position to a water ripple point. It finishes when the vessel passes a limit or its phase
 * animation runs out, and then calls exited unless it was cancelled. A touch-up calls start, which
 * records the time and side so that animatePhase begins; stage add and remove pair the reflection
 * item with the context listener that retints the body.
 */
package yo.nativeland.ocean.vessel

import rs.core.App
import rs.core.FloatRange
import rs.core.event.DeltaEvent
import rs.core.random.RandomUtils
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.gl.actor.PanningSoundScript
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.water.real.InteractiveRipple
import yo.lib.mp.gl.landscape.parts.water.real.WaterLayer
import yo.nativeland.ocean.OceanLandscape
import yo.nativeland.ocean.OceanLifePart
import yo.nativeland.ocean.VesselParticleEffect
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.PlacementMode
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.VesselInfo
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

abstract class VesselActor(val life: OceanLifePart, private val symbolName: String, val info: VesselInfo) :
  LandscapeActor(life.view, life.spriteTree.findDisplayObject(symbolName) ?: throw IllegalStateException("Required value was null.")) {
  /**
   * Set by start; animatePhase measures phase progress from this time.
   */
  var startTime: Long = 0
    private set
  var bobAmplitude = 0f
  var rollAmplitude = 0f

  /**
   * Set once by start; later calls to start return early, and doTick runs animatePhase only while
   * this is true.
   */
  var isStarted = false
    private set
  private var light: DisplayObject? = null
  /**
   * Multiplies elapsed milliseconds into the wave angle, so at 0.005 one bob cycle takes roughly
   * 2π / 0.005 ≈ 1257 ms.
   */
  var waveFrequency = 0.005f
  var isReflectionEnabled = true
  /**
   * Kept so that doStageRemoved can cancel the running script.
   */
  private var controller: Actor2dScript? = null
  var touchEnabled = true

  /**
   * side -1 = left, 1 = right
   */
  var side = -1
    private set
  protected var soundName: String? = null

  /**
   * Animation phase after click.
   */
  var phase = 1
  /**
   * Backing value for the scale override; the setter skips all work when the value is unchanged.
   */
  private var currentScale = 1f
  lateinit var reflection: LandscapeReflection.ReflectionItem

  /**
   * Horizontal speed per second, signed by direction
   */
  var speed = 0f
  protected var tracker: VesselParticleEffect? = null
  /**
   * The child named "body" if there is one, otherwise the whole content; only this object is
   * tinted.
   */
  private val body: DisplayObject

  final override var scale: Float
    get() = currentScale
    set(value) {
      if (currentScale == value) return
      currentScale = value
      super.scale = value
      autoSizeAndHitArea()
      // The clip square has a side of twice the larger dimension, centred horizontally with its
      // bottom at the origin; for width 10 and height 6 this gives size 20 and rect (-10, -20, 20,
      // 20).
      val size = Math.max(width * 2, height * 2)
      clipRect = Rect2(-size / 2, -size, size, size)
    }

  init {
    // Optional child whose visibility follows the sky's darkness in updateLightAndTint.
    light = (content as DisplayObjectContainer).getChildByNameOrNull("light")
    val body = (content as DisplayObjectContainer).getChildByNameOrNull("body")
    this.body = body ?: content
    isInteractive = true
    isZOrderUpdateEnabled = true
    worldY = 0f
    worldZ = RandomUtils.randomPowerFloat(info.zRange, info.period)
    val size = Point2()
    DisplayUtils.getSize(content, size)
    // Scales the content so that its measured width maps to 20 units per segment, times 1.5000001;
    // a width of 40 with 10 segments gives 0.5 * 10 * 1.5000001 ≈ 7.5.
    val j = 20 / size.data[0]
    scale = j * info.segments * 1.5000001f
    // info.height acts as the horizontal speed base; speed keeps this unmodified value because the
    // phase animations later scale vx down from it.
    vx = info.height * 1.5000001f * directionSign
    speed = vx

  }

  /**
   * Sets the starting x for the chosen mode. Direction 2 moves toward larger worldX, so its
   * offscreen modes start at the left and shift by half the width to hide the sprite. The other
   * direction starts at the right. Screen edges are converted into life.container coordinates
   * first.
   */
  open fun placeByMode(mode: PlacementMode) {
    when (mode) {
      PlacementMode.SCREEN -> {
        val point = Point2(context.renderer.width * Random.nextFloat(), 0f)
        val screenX = life.container.globalToLocal(point, point).data[0]
        this.screenX = screenX
      }
      PlacementMode.LANDSCAPE -> {
        screenX = RandomUtils.randomFloat(0f, landscapeView.width)
      }
      PlacementMode.OFFSCREEN_INSTANT -> {
        if (direction == 2) {
          val point = Point2(0f, 0f)
          val screenX = life.container.globalToLocal(point, point).data[0]
          this.screenX = screenX
          worldX -= width / 2
        } else {
          val point = Point2(context.renderer.width.toFloat(), 0f)
          val screenX = life.container.globalToLocal(point, point).data[0]
          this.screenX = screenX
          worldX += width / 2
        }
      }
      PlacementMode.OFFSCREEN_LANDSCAPE -> {
        if (direction == 2) {
          this.screenX = 0f
          worldX -= width / 2
        } else {
          this.screenX = landscapeView.width
          worldX += width / 2
        }
      }
      PlacementMode.OFFSCREEN_DELAYED -> {
        // The delayed mode starts halfway between the landscape edge and the screen edge: a left
        // screen edge at local x 100 gives 50, and a right edge at 700 with landscape width 1000
        // gives 700 + 150 = 850.
        if (direction == 2) {
          val point = Point2(0f, 0f)
          val screenX = life.container.globalToLocal(point, point).data[0]
          this.screenX = screenX * 0.5f
          worldX -= width / 2
        } else {
          val point = Point2(context.renderer.width.toFloat(), 0f)
          val x = life.container.globalToLocal(point, point).data[0]
          val screenX = x + (landscapeView.width - x) * 0.5f
          this.screenX = screenX
          worldX += width / 2
        }
      }
    }
  }

  /**
   * Side is -1 or 1 as chosen in doMotion; life is told about the vessel only on the first call.
   */
  open fun start(side: Int) {
    if (isStarted) return
    isStarted = true
    this.side = side
    startTime = App.currentTimeMs()
    life.onVesselAdded(this)
  }

  protected open fun updateLightAndTint() {
    light?.isVisible = context.sky.isDark
    val body = body
    // The context fills the color transform for this depth, so nearer and farther vessels are
    // tinted differently.
    val colorTransform = body.requestColorTransform()
    context.findColorTransform(colorTransform, worldZ)
    body.applyColorTransform()
  }

  /**
   * Prevent click from reaching landscape, and start ride of not started yet
   */
  override fun doMotion(e: TouchEvent) {
    super.doMotion(e)
    // The touch is consumed before the touchEnabled check, so disabled vessels still swallow
    // touches.
    e.consumed = true
    if (!touchEnabled) return;
    val action = e.action
    if (action == 0) {
      val soundManager = context.soundHandle ?: throw IllegalStateException("Required value was null.")
      val name = soundName
      if (name != null) {
        // The pan runs from -1 at the left edge to 1 at the right; screenX 250 of width 1000 gives
        // -0.5.
        soundManager.play(name, 0.2f, screenX / landscapeView.width * 2 - 1, 0)
      }
    }
    else if (action == 1) {
      val point = Point2()
      localToGlobal(point, point)
      // Side -1 means the pointer is left of the vessel's global origin, otherwise 1.
      start(if (e.pointerX < point.data[0]) -1 else 1)
    }
  }

  override fun doStageAdded() {
    super.doStageAdded()
    updateLightAndTint()
    context.changeEvent.add(::onLandscapeContextChange)

    // reflection is lateinit and only exists after this point, which doStageRemoved relies on.
    this.reflection = LandscapeReflection.ReflectionItem(this)
    reflection.alpha = 0.4f
    reflectionManager.addReflection(this.reflection)
  }

  override fun doStageRemoved() {
    reflectionManager.removeReflection(reflection)
    context.changeEvent.remove(::onLandscapeContextChange)
    val controller = controller
    // If the finish callback runs after cancel, its isCancelled check skips exited.
    if (controller != null) controller.cancel()
    super.doStageRemoved()
  }

  override var direction: Int
    get() = super.direction
    set(value) {
      super.direction = value
      // Recomputes vx from info.height, which overwrites any slowdown a phase animation has
      // applied.
      vx = info.height * 1.5000001f * directionSign
      speed = vx
    }

  /**
   * Seconds needed to cross the landscape width at the vessel depth
   */
  val normalizedSpeed: Float
    get() {
      val y1 = life.view.projector.applyScale(0f, worldZ)
      val y2 = life.view.projector.applyScale(life.view.width, worldZ)
      // Divides the projected landscape span at this depth by the absolute speed; a span of 600
      // with height 40 gives 600 / 60 = 10 seconds.
      return (y2 - y1) / (abs(info.height) * 1.5000001f)
    }

  /**
   * Screen X in 0..1 range
   */
  val relativeScreenX: Float
    get() {
      val nativeMirkor = screenX / landscapeView.width
      // Measures progress along the direction of travel: screenX 300 of 1000 gives 0.3 when moving
      // right and 0.7 otherwise.
      if (direction == 2)  {
        return nativeMirkor
      }
      return 1 - nativeMirkor
    }

  /**
   * Seconds needed to cross the screen width at the vessel depth
   */
  val normalizedScreenSpeed: Float
    get() {
      val p1 = Point2(0f, 0f)
      // Same as normalizedSpeed, but the span is between the visible screen edges converted to
      // local coordinates.
      val y1 = life.view.projector.applyScale(life.container.globalToLocal(p1, p1).data[0], worldZ)
      val p2 = Point2(context.renderer.width.toFloat(), 0f)
      val y2 = life.view.projector.applyScale(life.container.globalToLocal(p2, p2).data[0], worldZ)
      return (y2 - y1) / (abs(info.height) * 1.5000001f)
    }

  open fun createController() = VesselController(this)

  fun runController() {
    val controller = createController()
    controller.minX = 0f
    controller.maxX = landscapeView.width
    // exited runs only when the script finishes on its own, not when it is cancelled.
    controller.onFinishCallback = {
      if (!controller.isCancelled) exited()
    }
    runScript(controller)
    this.controller = controller
  }

  open class VesselController(private val vessel: VesselActor) : PanningSoundScript(vessel) {
    protected var baseY = 0f
      private set
    private var lastTime: Long = 0
    private var elapsed = 0f
    protected val waterPart: InteractiveRipple = vessel.life.water.getTouchWaves()
    protected var reflectionHandle = -1
      private set

    override fun doStart() {
      super.doStart()
      // Lifts the rest position by amplitude times the unscaled height (height / scale).
      baseY = vessel.content.y - vessel.info.amplitude * (vessel.height / vessel.scale)
      this.lastTime = App.currentTimeMs()
      if (vessel.isReflectionEnabled) {
        // reflectionHandle stays -1 when reflections are off. isReflectionEnabled must not change
        // before doFinish, or add and remove no longer pair up.
        reflectionHandle = waterPart.addPoint()
      }
    }

    override fun doFinish() {
      super.doFinish()
      if (vessel.isReflectionEnabled) waterPart.removePoint(reflectionHandle)
    }

    override fun doTick(dt: Long) {
      val currentTime = App.currentTimeMs()
      // Unscaled height, used as the size unit for bobbing and for phase 4.
      val scale = vessel.height / vessel.scale
      updatePosition(dt, currentTime, scale)
      if (vessel.isStarted) animatePhase(currentTime, scale)

      if (vessel.isReflectionEnabled) {
        val point = Point2(vessel.screenX, vessel.getScreenY())
        // The ripple point takes coordinates as fractions of the water view, in the range 0..1.
        point.data[0] = point.data[0] / vessel.life.water.landscapeView.width
        point.data[1] = point.data[1] / vessel.life.water.landscapeView.height
        waterPart.updatePoint(vessel.life.water, point, reflectionHandle)
      }


      // Seconds accumulated from tick deltas, which drive the particle tracker.
      elapsed += dt * 0.001f
      vessel.tracker?.setTime(elapsed)
    }

    protected fun updatePosition(dt: Long, currentTime: Long, scale: Float) {
      val windSpeed = vessel.context.weather.wind.speed.value
      // A non-finite wind speed is treated as calm water.
      val waveFactor = if (windSpeed.isFinite()) WaterLayer.normalize(windSpeed) else 0f
      // The wave angle uses time since doStart, while movement uses the per-tick dt.
      val elapsedMs = currentTime - lastTime
      // vx is units per second and dt is milliseconds: vx 60 with dt 16 moves 0.96.
      vessel.worldX += dt * vessel.vx / 1000
      // Passing the limit in the direction of travel clamps the position and ends the script.
      if (((vessel.direction == 2) && (vessel.worldX > rightLimit))
        || ((vessel.direction == 1) && (vessel.worldX < leftLimit))) {
        vessel.worldX = Math.min(Math.max(vessel.worldX, leftLimit), rightLimit)
        finish()
        return
      }
      // Keeps at least 0.1 so that calm water still bobs; waveFactor 1 gives 0.5.
      val durationFactor = Math.max(0.1f, 0.5f * waveFactor)
      val bobTime = elapsedMs * vessel.waveFrequency
      // The 0.4π offset makes the roll lag behind the bob.
      val rollTime = elapsedMs * vessel.waveFrequency + Math.PI.toFloat() * 0.4f

      // bobbing
      val bobAngle = bobTime + kotlin.math.cos(bobTime) * 0.2f
      vessel.content.y =
        baseY - sin(bobAngle) * scale * durationFactor * vessel.bobAmplitude

      // rolling
      val rollAngle = rollTime + kotlin.math.cos(rollTime) * 0.2f
      vessel.content.rotation =
        -sin(rollAngle) * Math.PI.toFloat() * 0.1f * durationFactor * vessel.rollAmplitude
    }

    /**
     * updatePosition has just reset content.y and rotation, so each phase adds an absolute offset
     * per tick rather than accumulating it. Each phase scales the seconds since start to 0..1 over
     * its duration, slows vx linearly toward zero, and finishes once the value passes 1.
     */
    open fun animatePhase(currentTime: Long, scale: Float) {
      val dt = (currentTime - vessel.startTime) * 0.001f
      when (vessel.phase) {
        2 -> {
          // Lasts 4 seconds; at 2 s, dt is 0.5 and y grows by (0.15 + 0.0625 * 1.5) * height ≈
          // 0.24 * height.
          val dt = dt / 4
          vessel.content.y += (dt * 0.3f + dt.toDouble().pow(4).toFloat() * 1.5f) * vessel.height
          vessel.content.rotation =
            vessel.content.rotation + dt.toDouble().pow(3).toFloat() * Math.PI.toFloat() * 1.0f
          vessel.vx = vessel.speed * (1 - dt)
          if (dt > 1) {
            finish()
            return
          }
        }
        3 -> {
          // Lasts 6 s times segments / 14 clamped to 1..2; 21 segments gives 9 s. The roll
          // direction depends on side and the direction of travel.
          val maxDuration = 6f * Math.min(Math.max(vessel.info.segments / 14.0f, 1.0f), 2.0f)
          val dt = dt / maxDuration
          vessel.content.y += dt.toDouble().pow(3).toFloat() * 1.0f * vessel.height
          vessel.content.rotation =
            vessel.content.rotation + dt.toDouble().pow(2).toFloat() * Math.PI.toFloat() * 1.5f * vessel.side * vessel.directionSign
          vessel.vx = abs(vessel.speed) * (1 - dt) * vessel.directionSign
          if (dt > 1) {
            finish()
            return
          }
        }
        4 -> {
          // Lasts 12 seconds and sinks by the unscaled height rather than by vessel.height.
          val dt = dt / 12
          vessel.content.y += (dt * 0.3f + dt.toDouble().pow(3).toFloat() * 1.8f) * scale
          vessel.content.rotation =
            vessel.content.rotation + dt.toDouble().pow(3).toFloat() * PI.toFloat() * 1f * vessel.side * vessel.directionSign
          vessel.vx = vessel.speed * (1 - dt)
          if (dt > 1) {
            finish()
            return
          }
        }
        5 -> {
          // Lasts segments / 15 seconds; 30 segments gives 2 s.
          val dt = dt / (vessel.info.segments / 15.0f)
          vessel.content.y += dt.toDouble().pow(4).toFloat() * 1.5f * vessel.height
          vessel.content.rotation =
            vessel.content.rotation + dt.toDouble().pow(3).toFloat() * Math.PI.toFloat() * 1.0f
          vessel.vx = vessel.speed * (1 - dt)
          if (dt > 1) {
            finish()
            return
          }
        }
        else -> finish()
      }
    }
  }

  /**
   * Hook for subclasses, called after the light and tint check on every context change.
   */
  protected open fun onContextDelta(e: DeltaEvent) {

  }

  private fun onLandscapeContextChange(e: DeltaEvent?) {
    checkNotNull(e)
    val delta = e.delta as ContextDelta
    // Retints only when the whole context or the light has changed.
    if (delta.allChanged || delta.lightChanged) {
      updateLightAndTint()
    }
    onContextDelta(e)
  }

  private val reflectionManager: LandscapeReflection
    get() = (life.landscape as OceanLandscape).reflection

  companion object VesselCompanion {
    /**
     * Seconds needed to cross the landscape width at the mean depth of [v]
     */
    fun  computeLandscapeSpeed(view: LandscapeView, v : VesselInfo): Float {
      // The reference depth is the power mean of the range ends with exponent period + 1: zRange
      // 0..2 with period 1 gives sqrt((0 + 4) / 2) ≈ 1.41.
      val z = (Math.pow(v.zRange.start.toDouble(), (v.period + 1).toDouble()).toFloat() + Math.pow(v.zRange.end.toDouble(), (v.period + 1).toDouble()).toFloat()) * 0.5f
      val referenceZ = Math.pow(z.toDouble(), (1.0f / (v.period + 1).toFloat()).toDouble()).toFloat()
      val projector = view.projector
      val y1 = projector.applyScale(0f, referenceZ)
      val y2 = projector.applyScale(view.width, referenceZ)
      return (y2 - y1) / (abs(v.height) * 1.5000001f)
    }

    enum class PlacementMode {
      SCREEN, LANDSCAPE, OFFSCREEN_INSTANT, OFFSCREEN_LANDSCAPE, OFFSCREEN_DELAYED
    }

    /**
     * height is the base of horizontal speed, segments sets scale and phase durations, amplitude
     * lifts the rest position, and zRange with period sets the depth.
     */
    open class VesselInfo (
        val shift: Float,
        var height: Float,
        var zRange: FloatRange,
        val period: Float,
        val segments: Int,
        val offset: Int,
        val amplitude: Float) {
    }
  }
}
