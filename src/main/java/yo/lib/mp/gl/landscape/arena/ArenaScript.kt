/*
 * Drives one arena actor through a script: each tick it checks that the actor's skeleton is
 * loaded, advances a command queue of animations, delays, callbacks and sub-scripts, draws an
 * optional position trail, keeps paired track entries in step and checks proximity triggers.
 * Subclasses supply the behaviour through open hooks such as onUpdate, onEnterHook, onThinkStep,
 * resolveActivity and onApproach. doStart attaches listeners to the actor and marks its script
 * active, and doFinish undoes that and cancels and resets the queue. A cancelled script then goes
 * through onAiDetached, which finishes at once or by default queues a FinishCommand. A Fight can
 * hand the script an AI function through injectAI and take it back through releaseAi or extractAI.
 */
package yo.lib.mp.gl.landscape.arena

import java.util.ArrayList
import java.util.LinkedHashSet
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.App
import rs.core.CoreConfig
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.math.Vec4
import rs.lib.mp.pixi.BatchedLine
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import rs.core.time.Moment
import yo.core.location.moment.MomentDay
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.landscape.arena.command.CallbackCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.CommandProcessor
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.lib.mp.gl.landscape.arena.command.InertialMover
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.lib.mp.gl.landscape.context.AmbientColors
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class ArenaScript(id: String) : Actor2dScript(null) {
  /**
   * One proximity trigger. actorName is looked up in the root container on first need and kept in
   * cachedActor. dist is a radius in world x/z units. isInside is edge-triggered, so onApproach
   * fires once per entry, and approachCount counts the entries.
   */
  data class ApproachData(val actorName: String, var cachedActor: SkeletonActor? = null, val dist: Float, var approachCount: Int = 0, var isInside: Boolean = false)

  /**
   * An event whose source is always this script.
   */
  inner class TypedActorEvent(type: String) : EventDispatcher.Event(type, this@ArenaScript)

  companion object

  val scriptId: String = id

  private var controller: ArenaTarget? = null
  open fun getController(): ArenaTarget? {
    return this.controller
  }

  /**
   * Pairs in which the second entry copies the first entry's track time on every tick while the
   * first is current on track 0; setState clears the list.
   */
  val pendingTransitions = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

  open val animationTracks: SpineAnimationController by lazy { SpineAnimationController(this) }
  var flagMask = 0
  private var startAnimation: String? = null
  var endAnimation: String? = null
  lateinit var nav: NavGraph
  private var frameTimer: Long = 0
  /**
   * The setter starts a fight only when a different, non-null, not yet started value is assigned;
   * assigning the same value again does nothing.
   */
  protected var aiInteraction: Fight? = null
    set(value) {
      if (field != value) {
        field = value
        if (value != null && !value.isStarted) {
          value.start()
        }
      }
    }
  var aiFunction: ((ArenaScript) -> Unit)? = null
    private set
  /**
   * thinkCount counts think() calls within the wall-clock second held in lastThinkSecond.
   */
  private var thinkCount: Long = 0
  private var lastThinkSecond: Long = 0

  /**
   * Runs from the actor's exit event through onExited: one more think step, then finish() if the
   * script completes automatically.
   */
  protected open fun onAiEnd() {
    onThinkStep()
    if (this.isAutoCompleting()) {
      this.finish()
    }
  }

  /** Whether the script finishes at the end of its AI: autoFinish unless a script decides per step. */
  open fun isAutoCompleting(): Boolean = this.autoFinish

  protected open fun onAiDetached() {
    this.onAiRefresh()
    // Both the main queue and its pending list must be empty to finish now; otherwise the final
    // command is appended, so the script ends after the queued work has run.
    if (this.commandQueue.isEmpty2() && this.commandQueue.pendingCommands.isEmpty()) {
      this.finish()
      return
    }
    this.addFinalCommand()
  }

  /** Clears the animations the actor was playing, so a shown actor enters from its setup pose. */
  fun clearTrack2() {
    this.arenaActor.clearAllTracks()
  }

  /** Queues what ends the script once the pending commands have run. */
  protected open fun addFinalCommand() {
    this.addCommand(FinishCommand())
  }

  /**
   * Compares the other actor's world x/z with this actor's position relative to origin, using
   * squared lengths so no square root is needed. Example: other at (10, 0), this at (7, 4) gives
   * (3, -4), and 9 + 16 = 25 <= 5 * 5, so it counts as inside. onApproach runs before
   * approachCount is raised, so the first call sees 0.
   */
  private fun checkApproaches() {
    for (approach in this.approaches) {
      if (approach.cachedActor == null) {
        approach.cachedActor = this.rootContainer.getChildByNameOrNull(approach.actorName) as? SkeletonActor
      }

      val approachActor = approach.cachedActor
      // A missing or unloaded actor is skipped without touching isInside, so its state carries
      // over until it can be checked again.
      if (approachActor == null || !approachActor.spineObject.isLoaded()) continue

      val okPlayer = Point2(approachActor.worldX, approachActor.worldZ).subtract(this.positionRelativeToOrigin)

      if (okPlayer.data[0] * okPlayer.data[0] + okPlayer.data[1] * okPlayer.data[1] <= approach.dist * approach.dist) {
        if (!approach.isInside) {
          approach.isInside = true
          this.onApproach(approach)
          approach.approachCount += 1
        }
      } else {
        approach.isInside = false
      }
    }
  }

  /**
   * Game time, not wall time: doTick scales each dt by the clock speed and truncates to whole
   * milliseconds.
   */
  var elapsedMillis: Long = 0
    private set

  val elapsedSeconds: Float
    get() = this.elapsedMillis / 1000f

  private var cancelled = false
  protected var transitioning = false
    private set
  var debugLogging: Boolean = false
  var isWindy: Boolean = false
  /** Set by the move commands once the actor has reached its stop animation. */
  var isStopped: Boolean = false
  private var frozen = false

  protected val isTrackingEnabled: Boolean
    get() = this.arenaActor.trackDebug

  protected val isInterruptible: Boolean
    get() = this.interruptible

  open val startOffset: Float
    get() = 0f

  val cmdTransition: InertialMover by lazy { InertialMover(this) }

  val commandQueue: CommandProcessor by lazy { CommandProcessor(this) }

  val actorInfo: LandscapeInfo by lazy { this.arenaActor.getLandscapeInfo() }

  private val interruptible = true

  open val speed: Float = 1f

  protected val rotationSpeed = 1f
  /**
   * Read once when the script is built; doTick reads the clock speed fresh on every tick.
   */
  val timeFactor = CoreConfig.clock.speed
  protected val weatherModel: CurrentWeather by lazy { landscapeContext.context.weather }

  protected val moment: Moment by lazy { landscapeContext.context.time }

  private val momentModel: MomentDay by lazy { landscapeContext.context.momentEvent }
  protected val arenaContext: AmbientColors by lazy { arenaActor.landscapeContext }

  /**
   * Seeds with the time plus this object's hash, so two scripts made in the same millisecond
   * usually get different sequences.
   */
  protected val random: Random by lazy { Random(App.currentTimeMillis() + this.hashCode()) }
  open var speedMultiplier: Float = 100f

  private var autoFinish = true
  var origin: Point2 = Point2(0f)
    private set
  /**
   * Built on first use from nav, so the actor (which sets nav) must be assigned before the first
   * use.
   */
  private val boundingBox: NavGraph by lazy { this.nav.subset(listOf(9, 34, 2, 3)) }
  /**
   * Looked up once, by the name "<actor name>_trace". When there is no such BatchedLine it stays
   * null, and doTick draws no trail.
   */
  private val traceView: BatchedLine? by lazy { this.rootContainer.getChildByNameOrNull("${this.actor.name}_trace") as? BatchedLine }

  private val trailPoints = ArrayList<Point2>()
  private val approaches = ArrayList<ApproachData>()
  val observers: MutableSet<ArenaScript> = LinkedHashSet()

  val spineObject: SpineObject
    get() = this.actor.content as SpineObject

  override var actor: Actor
    get() = super.actor
    set(value) {
      // nav is lateinit and gets set only here, so setPositionToNode and the node spawn overloads
      // throw until an actor has been assigned.
      super.actor = value
      this.nav = this.arenaActor.navigator
    }

  val arenaActor: ArenaActor
    get() = this.actor as ArenaActor

  val arenaView: ArenaLandscape
    get() = this.arenaActor.arena

  val eventDispatcher: EventDispatcher
    get() = this.arenaView.sceneState

  /**
   * The node's 2D position maps x to worldX and y to worldZ before the offsets are added.
   */
  fun setPositionToNode(node: Int, offsetX: Float = 0f, offsetY: Float = 0f) {
    val location = this.nav.getNode(node).position
    this.actor.worldX = location.data[0] + offsetX
    this.actor.worldZ = location.data[1] + offsetY
  }

  fun addPlayAnimation(name: String, loop: Boolean = false, reverse: Boolean = false) {
    this.addCommand(PlayAnimationCommand(name, loop, reverse))
  }

  fun addPlayAnimationBlendless(name: String, loop: Boolean = false, reverse: Boolean = false) {
    this.addCommand(SimpleAnimationCommand(name, loop, reverse))
  }

  /** Plays [name] looped (addPlayAnimation's second argument is the command's queue flag). */
  fun addLoopAnimation(name: String) {
    this.addCommand(PlayAnimationCommand(name, false, true))
  }

  /**
   * Returns a new Point2 on each read.
   */
  val positionRelativeToOrigin: Point2
    get() = Point2(this.actor.worldX, this.actor.worldZ).subtract(this.origin)

  /**
   * Empty when the moment has no season id.
   */
  protected val momentKey: String
    get() = this.landscapeContext.context.momentEvent.getSeasonId() ?: ""

  val isRunGait: Boolean
    get() = this.arenaActor.activityType == "run"

  /**
   * The activity type set here is also read by isRunGait and getMixDuration.
   */
  fun startWalking() {
    this.arenaActor.activityType = "walk"
    this.speedMultiplier = this.arenaActor.walkSpeed
  }

  fun startRunning() {
    this.arenaActor.activityType = "run"
    this.speedMultiplier = this.arenaActor.runSpeed
  }

  fun addDelay(ms: Long) {
    this.addCommand(DelayCommand(ms))
  }

  /**
   * The callback is skipped when the script is no longer running or the delay was cancelled, for
   * example by cancelAll.
   */
  fun addDelayedCallback(ms: Long, callback: () -> Unit) {
    val command: Command = DelayCommand(ms)
    command.finishEvent.listen {
      if (!this.isRunning) {
        return@listen
      }
      if (!command.isCancelled) {
        callback()
      }
    }
    this.addCommand(command)
  }

  val rootContainer: DisplayObjectContainer
    get() = this.arenaView.container

  val landscapeView: LandscapeView
    get() = this.arenaActor.landscapeView

  val landscapeContext: Landscape
    get() = this.landscapeView.landscape

  fun setCancelled(value: Boolean) {
    this.cancelled = value
  }

  override fun toString(): String {
    return "ScriptArenaActor, id=" + this.scriptId
  }

  /**
   * dt is in milliseconds. The queue gets unscaled seconds, while elapsedMillis gets the scaled
   * value: with dt 16 and clock speed 2, elapsedMillis grows by 32 and the queue gets 0.016. A
   * disposed actor or an unloaded skeleton throws after the crash keys are recorded and before
   * super.doTick runs.
   */
  override fun doTick(dt: Long) {
    val deltaMillis = dt.toFloat()
    val skipFrames = deltaMillis / 1000f
    this.elapsedMillis += (deltaMillis * CoreConfig.clock.speed).toLong()

    if (this.actor.isDisposed || this.spineObject.isLoaded() == false || this.spineObject.skeletonHandle == -1) {
      CrashReporter.setBoolean("actor.isDisposed", this.actor.isDisposed)
      CrashReporter.setBoolean("actor.isOnStage", this.actor.isOnStage)
      CrashReporter.setBoolean("obj.isLoaded", this.spineObject.isLoaded())
      CrashReporter.setBoolean("obj.isDisposed", this.spineObject.isDisposed)
      CrashReporter.setString("obj.path", this.spineObject.path)
      CrashReporter.setString("obj.skelHash", this.spineObject.skelHash)
      CrashReporter.setInt("obj.handle", this.spineObject.skeletonHandle)
      CrashReporter.setString("name", this.actor.name)
      CrashReporter.setString("script.id", this.scriptId)
      throw IllegalStateException("actor is disposed or obj is NOT loaded")
    }

    super.doTick(dt)

    // A frozen script still runs super.doTick, but its queue, trail, track sync and approaches
    // stand still.
    if (this.frozen) {
      return
    }

    this.arenaActor.beforeScriptTick()

    // The queue advances only while no child script is attached.
    if (this.getChild() == null) {
      this.commandQueue.update(skipFrames)
    }

    this.frameTimer += dt

    val lineRenderer = this.traceView
    // Sampled every 200 ms of unscaled time, keeping the last 30 points.
    if (lineRenderer != null && this.frameTimer >= 200) {
      val p1 = this.positionRelativeToOrigin
      this.trailPoints.add(p1)
      if (this.trailPoints.size > 30) {
        this.trailPoints.removeAt(0)
      }
      this.frameTimer = 0

      // Each point is projected with height 0.
      var points = trailPoints.map { Point2(this.landscapeContext.getProjector().projectX(it.data[0], it.data[1]), this.landscapeContext.getProjector().projectY(0f, it.data[1])) }.toTypedArray()
      lineRenderer.points = points
      // Alpha is sqrt(i / size), so the oldest point is transparent; with 30 points the newest has
      // sqrt(29/30), about 0.98.
      val lineColors = this.trailPoints.mapIndexed { i, _ -> Vec4(1f, 0.5f, 0f, sqrt(i.toFloat() / this.trailPoints.size)) }.toTypedArray()
      lineRenderer.colors = lineColors
    }

    // keeps paired track entries in sync with the entry currently playing on track 0
    val currentEntry = this.spineObject.state.getCurrent(0)
    if (currentEntry != null) {
      for (transitionPair in this.pendingTransitions) {
        if (transitionPair.first == currentEntry) {
          transitionPair.second.setTrackTime(transitionPair.first.trackTime)
        }
      }
    }

    this.checkApproaches()

    this.arenaActor.afterScriptTick()
  }

  /**
   * Clearing the pairs keeps entries from the previous command from staying in step with track 0.
   */
  open fun setState(v: Command) {
    if (CoreConfig.DEBUG && (this.debugLogging || this.arenaActor.trackDebug)) {
      log("===" + this.actor.name + ".setState \"" + v.name3 + "\"")
    }
    this.pendingTransitions.clear()
  }

  /**
   * The walk scale applies only to walk animations on track 0, and rotation animations use the
   * fixed rotationSpeed of 1.
   */
  open fun getAnimationSpeed(trackIndex: Int, name: String): Float {
    if (name.startsWith("walk/") && trackIndex == 0) {
      return this.arenaActor.walkScale
    }
    if (name.startsWith("rotation/")) {
      return this.rotationSpeed
    }
    return 1f
  }

  /**
   * A prepared script skips ahead: each command it runs is prepared (a delay ends at once). A
   * script may instead queue its own ending here.
   */
  private var prepared = false

  fun isPrepared(): Boolean = this.prepared

  fun setPrepared(value: Boolean) {
    this.prepared = value
  }

  open fun prepare() {
    this.prepared = true
    this.commandQueue.current.prepare()
  }

  /** Whether the queue goes on from the script's AI when a fight cancels it. */
  var resumeOnCancel = true

  fun isAutoFinish(): Boolean = this.autoFinish

  fun setAutoFinish(autoFinish: Boolean) {
    this.autoFinish = autoFinish
  }

  /** Called by a move command that ends at a graph node, with that node's index. */
  open fun onTurn(nodeIndex: Int) {
  }

  /**
   * The finish listener is registered before queueing. While the queue is executing, the command
   * goes to the pending list instead of the running list.
   */
  fun addCommand(cmd: Command, callback: ((Command) -> Unit)? = null) {
    cmd.finishEvent.listen { callback?.invoke(cmd) }
    if (this.commandQueue.isExecuting()) {
      this.commandQueue.addPending(cmd)
    } else {
      this.commandQueue.add(cmd)
    }
  }

  fun runScript(script: Script, callback: ((Script) -> Unit)? = null) {
    this.enqueueCommand(RunScriptCommand(script, callback))
  }

  fun enqueueCallback(callback: (ArenaScript) -> Unit) {
    val command = CallbackCommand(callback)
    if (this.commandQueue.isExecuting()) {
      this.commandQueue.addPending(command)
    } else {
      this.commandQueue.add(command)
    }
  }

  /**
   * Throws unless the processor is empty and then starts processing at once; runScript goes
   * through here, so it has the same precondition.
   */
  fun enqueueCommand(cmd: Command) {
    if (!this.commandQueue.isEmpty2()) {
      throw IllegalStateException("Command processor is not empty")
    }
    this.commandQueue.add(cmd)
    this.commandQueue.processQueue()
  }

  /**
   * An arena sub-script takes this script's actor only when this script has already started.
   */
  fun addScript(script: Script, callback: ((Script) -> Unit)? = null) {
    if (script is ArenaScript) {
      if (this.isStarted) {
        script.actor = this.actor
      }
    }

    val command = RunScriptCommand(script, callback)
    if (commandQueue.isExecuting()) {
      commandQueue.addPending(command)
    } else {
      addCommand(command)
    }
  }

  /**
   * Pending commands are dropped outright, while queued and active ones are only flagged as
   * cancelled; the child script is cancelled as well.
   */
  fun cancelAll() {
    this.commandQueue.pendingCommands.clear()
    for (next in this.commandQueue.commands) {
      next.isCancelled = true
    }
    for (next2 in this.commandQueue.activeCommands) {
      next2.isCancelled = true
    }
    this.getChild()?.cancel()
  }

  /**
   * Only an ArenaScript child is cancelled here, and the queue is then reset.
   */
  override fun interrupt() {
    (this.getChild() as? ArenaScript)?.cancel()
    this.commandQueue.pendingCommands.clear()
    this.commandQueue.reset()
  }

  /**
   * The actor's own transition animations come first, and only when it has a profile. Otherwise a
   * single turn animation is used when both cur and next are turn animations. Null means a direct
   * switch.
   */
  open fun resolveAnimations(cur: String, next: String): Array<String>? {
    var animations: Array<String>? = null
    val activityItem = this.arenaActor.getActorProfile()
    if (activityItem != null) {
      val variantAnimation = this.arenaActor.getTransitionAnimations(cur, next)
      if (variantAnimation != null) {
        animations = variantAnimation
      }
    }

    if (animations == null) {
      if (this.arenaActor.turnAnimations.contains(cur) && this.arenaActor.turnAnimations.contains(next)) {
        animations = arrayOf(this.arenaActor.getActivityPath("turn"))
      }
    }
    return animations
  }

  open fun getAnimationName(state: Float, flag: Boolean): String? {
    return null
  }

  open fun runTransitionAnimations(cur: String, next: String, loop: Boolean, mixDuration: Float = Float.NaN, onFinish: (Boolean) -> Unit = {}): SpineTrackEntry? {
    return this.runTransition(cur, next, loop, true, mixDuration, onFinish)
  }

  /**
   * Example: animations [a, b] with mixDuration 0.3. a plays unqueued with mix 0.3, and b is
   * queued with mix 0.04. Only b gets the listener, which reports event type 3 as onFinish(true).
   * Only the first animation is checked for existence.
   */
  protected fun runTransition(cur: String, next: String, loop: Boolean, useTransition: Boolean, mixDuration: Float, onFinish: (Boolean) -> Unit): SpineTrackEntry? {
    val animations = this.resolveAnimations(cur, next)

    val track = this.arenaActor.animationTracks[0]
    // Removing the old listener keeps an earlier transition's onFinish from firing.
    track?.removeListener()
    if (useTransition && animations != null && this.spineObject.state.hasAnimation(animations[0])) {
      var later: SpineTrackEntry? = null
      var preMixTime = mixDuration
      var isQueued = false
      for (anim in animations) {
        later = this.animationTracks.playTrackAnimation(0, AnimationData(anim, false, isQueued, false, 0f, preMixTime))
        preMixTime = 0.04f
        isQueued = true
      }
      val last = checkNotNull(later)
      last.setListener { _, type, _, _ ->
        if (type == 3) {
          onFinish(true)
        }
      }
      return last
    }

    // On a direct switch onFinish is called at once, and only when animations were resolved; with
    // none resolved it is never called.
    if (animations != null) {
      onFinish(!useTransition)
    }

    // getMixDuration returns 0 while transitioning is set, which happens here only when
    // useTransition is false.
    this.transitioning = !useTransition
    val entry = this.animationTracks.playTrackAnimation(0, AnimationData(next, loop, false, false, 0f, mixDuration))
    this.transitioning = false
    return entry
  }

  protected open fun onApproach(data: ApproachData) {
  }

  /**
   * Mix times are in seconds. Example: with activity "walk", cur "walk/x_flip_y" gives 0, and
   * "rotation/a" to "rotation/b" gives 0; any other pair with a non-empty cur gives 0.25.
   */
  open fun getMixDuration(cur: String, next: String): Float {
    if (this.transitioning) {
      return 0f
    }
    if (cur == "") {
      return 0f
    }
    if (cur.startsWith(this.arenaActor.activityType + "/") && cur.contains("_flip_")) {
      return 0f
    }
    if (cur.startsWith("rotation/") && next.startsWith("rotation/")) {
      return 0f
    }
    return 0.25f
  }

  fun setStartAnimation(name: String?) {
    this.startAnimation = name
  }

  fun prepareSpawn() {
    this.arenaActor.prepareSpawn()
  }

  /**
   * Each spawn overload runs prepareSpawn on the actor before placing it.
   */
  protected fun spawn(x: Float, z: Float) {
    this.prepareSpawn()
    this.actor.worldX = x
    this.actor.worldZ = z
  }

  protected fun spawn(node: Int, offsetX: Float = 0f, offsetY: Float = 0f) {
    this.prepareSpawn()
    val location = this.nav.getNode(node).position
    this.actor.worldX = location.data[0] + offsetX
    this.actor.worldZ = location.data[1] + offsetY
  }

  protected fun spawn(node: Int, offset: Point2) {
    this.spawn(node, offset.data[0], offset.data[1])
  }

  protected fun spawn(worldPos: Point2) {
    this.spawn(worldPos.data[0], worldPos.data[1])
  }

  var direction2: Int
    get() = this.arenaActor.direction
    set(value) {
      this.arenaActor.direction = value
    }

  /**
   * True when any bit of flag is set in flagMask, so flag 0 is always false. Example: flagMask 5
   * with flag 4 gives true.
   */
  fun hasFlag(flag: Int): Boolean {
    return (flag and this.flagMask) != 0
  }

  open fun onEnterHook() {
  }

  open fun onDirectionUpdated(byActor: Boolean) {
  }

  /** The start hook of scripts that queue their commands as they start (before onEnterHook). */
  protected open fun onUpdate() {
  }

  /** Runs when the script finishes, to let go of what it set on its actor. */
  protected open fun detachActor() {
  }

  protected open fun onThinkStep() {
  }

  protected open fun onAiRefresh() {
  }

  protected open fun onAiStart() {
  }

  fun startAi() {
    this.onAiStart()
  }

  /**
   * The child answers first, and any result other than PASS from it wins; PASS falls through to
   * this script's resolveActivity, which rejects by default.
   */
  fun findActivity(activity: String): ArenaResult {
    val parentResult = this.getChild()
    if (parentResult is ArenaScript) {
      val parentScriptResult = parentResult.findActivity(activity)
      if (parentScriptResult != ArenaResult.PASS) {
        return parentScriptResult
      }
    }

    return this.resolveActivity(activity)
  }

  protected open fun resolveActivity(activityId: String): ArenaResult {
    return ArenaResult.REJECT
  }

  /**
   * Undoes doStart: the direction and exit listeners, the track listeners, the approaches and the
   * trail. Animations are restored only if a start or end animation was set. The queue is
   * cancelled and reset before detachActor runs.
   */
  override fun doFinish() {
    super.doFinish()
    log("[${this.landscapeContext.info?.id}] finish script: ${this.scriptId} for ${this.arenaActor.name}")

    this.arenaActor.onDirectionChange.remove(::onActorDirectionChange)
    for (animItem in this.arenaActor.animationTracks) {
      animItem?.removeListener()
    }
    this.approaches.clear()
    this.traceView?.clear()

    this.arenaActor.onExit.removeListener(::onExited)
    if (this.endAnimation != null || this.startAnimation != null) {
      this.arenaActor.restoreAnimations()
    }
    commandQueue.cancel()
    commandQueue.reset()
    this.detachActor()

    // Only the actor's current script clears the active flag, so an older script that finishes
    // late leaves a newer one active.
    if (this.arenaActor.script == this) {
      log("finish for ${this.arenaActor.name}, this=${this}, isCancelled=${this.isCancelled}")
      this.arenaActor.setScriptActive(false)
    }

    // A cancelled script: the sub-queue is cleared before onAiDetached, so only the main queue
    // decides between finishing now and appending FinishCommand.
    if (this.isCancelled) {
      this.commandQueue.pendingCommands.clear()
      this.onAiDetached()
    }
  }

  /**
   * A smoothstep falloff over the ellipse centred at (-1000, 650) with radii 530 and 125, scaled
   * to 25. At the centre i is 1 and the result is 25, and at x = -470 on that row i is 0 and the
   * result is 0.
   */
  open fun getDirectionIndexValue(pos: Point2): Float {
    val r = (pos.data[0] + 1000f) / 530f
    val road = (pos.data[1] - 650f) / 125f
    val i = max(1 - r * r - road * road, 0f)
    return i * i * (3 - 2 * i) * 25f
  }

  /**
   * doThink is skipped when needsTracking is true. The count is checked before it is raised and
   * reset on the first call in a new second, so the call after 201 calls in one second throws.
   */
  open fun think() {
    if (this.isFinished) {
      return
    }
    if (!this.needsTracking()) {
      this.doThink()
    }
    val count = this.thinkCount
    // more than 200 calls within one second means the script keeps re-entering itself
    if (count > 200L) {
      CrashReporter.setString("Actor.name", this.actor.name)
      CrashReporter.setString("Script.id", this.scriptId)
      throw IllegalStateException("Too many thinkings, looks like an infinite loop.")
    }
    this.thinkCount = count + 1
    val currentSecond = App.currentTimeMillis() / 1000
    if (this.lastThinkSecond != currentSecond) {
      this.lastThinkSecond = currentSecond
      this.thinkCount = 0
    }
  }

  protected open fun doThink() {
    // The script's own step (grazing, wandering, a flock's flight) queues what comes next.
    this.onThinkStep()
  }

  /**
   * Throws when no interaction is set. onAiUpdate runs only while the fight is unfinished and the
   * actor is not disposed, and both AI fields are cleared afterwards.
   */
  fun extractAI() {
    if (CoreConfig.DEBUG && (this.debugLogging || this.arenaActor.trackDebug)) {
      log("=== " + this.actor.name + ": extractAI")
    }
    val interaction = this.aiInteraction ?: throw IllegalStateException("Required value was null.")
    if (!interaction.finished && !this.actor.isDisposed) {
      this.onAiUpdate()
    }

    this.aiFunction = null
    this.aiInteraction = null
  }

  /**
   * Only the function that was injected releases the AI; any other returns false and changes
   * nothing.
   */
  fun releaseAi(func: (ArenaScript) -> Unit): Boolean {
    if (this.aiFunction == func) {
      this.extractAI()
      return true
    }

    return false
  }

  protected open fun onAiUpdate() {
  }

  /**
   * Assigning aiInteraction goes through its setter, which starts the fight if it has not started.
   */
  fun injectAI(interaction: Fight, func: (ArenaScript) -> Unit) {
    if (CoreConfig.DEBUG && (this.debugLogging || this.arenaActor.trackDebug)) {
      log("=== " + this.actor.name + ": injectAI")
    }
    this.aiInteraction = interaction
    this.aiFunction = func
  }

  /**
   * Both points go through toImageSpace2, which can raise their y values in place.
   */
  fun getImageSpaceDelta(srcWS: Point2, dstWS: Point2): Point2 {
    return this.toImageSpace2(dstWS).subtract(this.toImageSpace2(srcWS))
  }

  /**
   * The depth comes from the projector's depth scale at the image y.
   */
  fun toWorldSpace(posIS: Point2): Vec3 {
    return toWorldSpaceAt(posIS, this.landscapeView.requireProjector().getDepthScale(posIS.data[1]))
  }

  fun toWorldSpaceAt(posIS: Point2, z: Float): Vec3 {
    val projector = this.landscapeView.requireProjector()
    return Vec3(projector.applyScale(posIS.data[0], z), projector.unprojectY(posIS.data[1], z), z)
  }

  /**
   * A world z below 1e-6 is logged and raised to 1e-6 in the caller's point before projecting; for
   * example, z 0 becomes 0.000001. The point is projected at height 0.
   */
  fun toImageSpace2(posWS: Point2): Point2 {
    if (posWS.data[1] < 0.000001f) {
      severe(this.actor.name + ".toImageSpace() z is too small: " + posWS.data[1] + ". worldZ=" + this.actor.worldZ)
      posWS.data[1] = 0.000001f
    }
    val projector = this.landscapeView.requireProjector()
    return projector.vec3WorldToScreen(Vec3(posWS.data[0], 0f, posWS.data[1]))
  }

  /**
   * The same clamp as toImageSpace2, applied to the z of the caller's vector.
   */
  fun toImageSpaceWorld(posWS: Vec3): Point2 {
    if (posWS.data[2] < 0.000001f) {
      severe(this.actor.name + ".toImageSpace() z is too small: " + posWS.data[2] + ". worldZ=" + this.actor.worldZ)
      posWS.data[2] = 0.000001f
    }
    val projector = this.landscapeView.requireProjector()
    return projector.vec3WorldToScreen(posWS)
  }

  protected open fun needsTracking(): Boolean {
    return false
  }

  /**
   * onExit and the direction listener are removed in doFinish(); the enter hook runs last.
   */
  override fun doStart() {
    super.doStart()
    this.arenaActor.onExit.add(::onExited)
    this.startAnimation?.let { this.arenaActor.setStartAnimation(it) }
    this.endAnimation?.let { this.arenaActor.setEndAnimation(it) }
    this.arenaActor.setOverrideAnimation(null)
    this.arenaActor.setTimeScale(1f)
    this.arenaActor.setScriptActive(true)
    this.direction2 = this.actor.direction
    this.actor.onDirectionChange.add(::onActorDirectionChange)

    this.updateHitRectView()
    this.onUpdate()
    this.onEnterHook()
    this.arenaActor.arenaConfig.dispatch(EventDispatcher.Event("appear", this))
    if (this.isFinished) {
      this.onAiDetached()
    }
  }

  /**
   * The exit event is handled as the end of the AI.
   */
  private fun onExited(event: ActorEvent) {
    this.onAiEnd()
  }

  /**
   * Assigning the value it already has returns early.
   */
  fun setFrozen(value: Boolean) {
    if (this.frozen == value) {
      return
    }
    this.frozen = value
  }

  /**
   * Keeps direction2 in step with the actor and tells the hook that the actor made the change.
   */
  private fun onActorDirectionChange() {
    this.direction2 = this.actor.direction
    this.onDirectionUpdated(true)
  }

  /**
   * Only an uncancelled child ends this script, and only when the actor asks for it.
   */
  override fun attachChild(child: Script?, callback: ((Script) -> Unit)?) {
    super.attachChild(child) { sub ->
      callback?.invoke(sub)
      if (!sub.isCancelled && this.arenaActor.isFinishWithSubScript) {
        this.finish()
      }
    }
  }

  /**
   * Duplicates are kept, and each entry is checked on its own on every tick.
   */
  protected fun addApproach(data: ApproachData) {
    this.approaches.add(data)
  }

  /** The actor's walk speed scale (its walk state's). */
  val walkScale: Float
    get() = arenaActor.walkScale

  /** The x speed an actor leaves a turn with, before the mover's speed divides it. */
  val turnSpeed: Float
    get() = arenaActor.turnRate

  /** The actor whose tracks the script's commands check. */
  val frames: ArenaActor
    get() = arenaActor

  /** Plays [name] on the body track after [from], which it mixes out of. */
  fun playTrackAnimation(from: String, name: String, loop: Boolean): SpineTrackEntry? =
    animationTracks.playTrackAnimation(0, AnimationData(name, loop))

  /** Runs the script's AI refresh (onAiRefresh), as a parent does before it starts the script. */
  fun refreshAi() = onAiRefresh()

  /** Refreshes the view of the tap area the script's actor offers; a script that changes it redraws it. */
  open fun updateHitRectView() {
  }
}
