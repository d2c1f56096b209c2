package yo.lib.mp.gl.landscape.parts.skeleton

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.BatchedLine
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.script.Script
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.context.AmbientColors
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo

open class SkeletonActor : LandscapeActor {
    /**
     * When set, setStand prefixes idle animation names with its name, and getActiveWalkState falls
     * back to its walkPart when there is no override.
     */
    private var actorProfile: SkeletonDescriptor? = null

    /**
     * Takes priority over the profile's walk params in getActiveWalkState, except while
     * activityType is "run".
     */
    private var walkOverride: WalkParams? = null

    /**
     * Set to true by setStand.
     */
    var directionLocked: Boolean = false

    /**
     * Computed by updateAnimationFlags from which turn animations the loaded skeleton has.
     */
    var turnAnimated: Boolean = false
        private set

    var diagonalAnimation: Boolean = false
        private set

    private var skin: String? = null

    var pinned: Boolean = false

    /**
     * Consulted first by getAnimationAngle; a null or NaN result falls through to the built-in
     * name rules.
     */
    private var animationFilter: ((String, Float) -> Float)? = null

    /**
     * Depth of doCommandCommits calls; dispatchChange only fires while this is 0, and nested calls
     * just raise and lower it.
     */
    private var nestingDepth = 0

    /**
     * worldZ at the last depth-driven colour refresh; the worldZ setter refreshes only when the
     * value moves more than 50 away from it.
     */
    private var lastWorldZ = 0f

    var activity: String? = null
        set(value) {
            // Reaching the pending activity clears goingActivity first, inside doCommandCommits so
            // that clearing doesn't dispatch on its own; this setter's own dispatch below covers
            // both.
            if (goingActivity == value) {
                doCommandCommits { goingActivity = null }
            }
            if (field == value) return
            log("activity=" + value + " for " + name)
            // A non-null activity can only replace null, so going from "walk" to "sit" needs a
            // reset to null in between, otherwise this throws.
            if (value != null && field != null) {
                throw IllegalStateException(
                    "Unexpected activity overwrite, field=" + field + ", value=" + value + " for " + name,
                )
            }
            field = value
            dispatchChange()
        }

    var goingActivity: String? = null
        set(value) {
            if (field == value) return

            log("goingActivity=" + value + " for " + name)

            // Same rule as activity: a pending activity must be cleared before another one is set.
            if (value != null && field != null) {
                throw IllegalStateException(
                    "Unexpected goingActivity overwrite, field=" + field + ", value=" + value + " for " + name,
                )
            }

            field = value
            dispatchChange()
        }

    var standDirection = 0

    private var activityFinished: Boolean = false

    // Set to false when the actor is hidden
    var isShown: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (!value) log("hidden")
            }
        }

    var isLoaded: Boolean = false
        private set

    var isSuspended: Boolean = false

    var trackDebug: Boolean = false
        private set

    private val defaultProperties: Map<String, Any?> = emptyMap()

    var skeletonName: String = ""

    var isReleasePending: Boolean = false
        private set

    var atlasFolder: String = ""

    private var atlasPages: Array<String> = emptyArray()

    private var texturePath: String? = null

    private var boundsAnimation: String? = null

    private var defaultSkin: String? = null

    /**
     * Value 1 flips the content on X and any other value unflips it; the initial 2 does not run
     * this setter, so no setFlipX call happens at construction.
     */
    var flipState = 2
        set(value) {
            if (field == value) return
            field = value
            setFlipX(value == 1)
        }

    private var loadTask: CompositeTask? = null

    var pivotObject: BatchedLine? = null

    private var pivotHighlight: Boolean = false

    private var colorTransformEnabled = true

    /** False keeps the actor's colours as they are (no light or camera tint in updateColorTransform). */
    var enableColorTransform: Boolean
        get() = colorTransformEnabled
        set(value) {
            colorTransformEnabled = value
        }

    /**
     * The same object is handed to the super constructor as content; loaded data is copied into it
     * by applyLoadedSkeleton rather than replacing it.
     */
    val spineObject: SpineObject

    /**
     * Keyed by the attached actor's name; an entry's object stays null until that skeleton has
     * actually been attached to a slot.
     */
    val attachments: HashMap<String, Attachment> = HashMap()

    private var parentActor: SkeletonActor? = null

    var zOffset = 0f

    private var spineScale = 0f

    var activityType: String = "walk"

    private var defaultScale: Float = 1f

    var defaultWalkState = WalkParams()

    open val layerCount: Int = 2

    /**
     * Resolved through getLandscape() on first read and cached afterwards, so it must not be read
     * before the actor belongs to a landscape.
     */
    val landscapeContext: AmbientColors by lazy {
        getLandscape().context.sky
    }

    var walkSpeed: Float = 100f

    var runSpeed: Float = 200f

    var turnRate: Float = 50f

    var strafeSpeed: Float = 35f

    var backSpeed: Float = 20f

    /**
     * diagonalSpeed is derived so that a vector with both components equal to it has length
     * rawSpeed: 100 gives sqrt(10000 / 2), about 70.71.
     */
    var rawSpeed: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            diagonalSpeed = sqrt(value.pow(2) / 2)
        }

    /**
     * NaN until rawSpeed is set; getDirectionVector uses it for the diagonal directions.
     */
    private var diagonalSpeed: Float = Float.NaN

    var extraProperties: Map<Pair<String, String>, Any?> = emptyMap()

    /**
     * Returned by getActiveWalkState whenever activityType is "run", ahead of any override or
     * profile.
     */
    var runWalkState: WalkParams =
        WalkParams().apply {
            animName = "run"
            speedScale = 1f
        }

    var standMode = StandMode.BY_DIRECTION

    /**
     * Mirrors the spine state's track entries for indices 0 to 4; a track index of 5 or more
     * throws when written here.
     */
    val animationTracks: Array<SpineTrackEntry?> = arrayOfNulls(5)
    val trackEntries: Array<SpineTrackEntry?>
        get() = animationTracks

    /**
     * Animation name last recorded per track; an empty string means nothing recorded, and entry 0
     * drives currentAngle.
     */
    val trackNames: Array<String> = Array(5) { "" }

    /**
     * NaN means no tint, and updateColorTransform then uses only the landscape's lookup at the
     * actor's depth.
     */
    var tintAmount: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            updateColorTransform()
        }

    private var tintColor: Int = 0xffffff

    /**
     * Dispatched once, on the first finishLoad that gets past the stage check.
     */
    val loadedEvent: FunctionSignal<SkeletonActor> = FunctionSignal()

    private val changeEvent: FunctionSignal<SkeletonActor> = FunctionSignal()

    /**
     * Held only while isReleasePending is true; see setReleaseCallback and invokeReleaseCallback.
     */
    private var releaseCallback: (() -> Unit)? = null

    /**
     * Builds a fresh SpineObject for the landscape renderer and delegates to the main constructor.
     */
    constructor(landscapeView: LandscapeView, spineManager: RsSpineManager) :
        this(landscapeView, SpineObject(landscapeView.renderer, spineManager))

    constructor(landscapeView: LandscapeView, spineObject: SpineObject) : super(landscapeView, spineObject) {
        this.spineObject = spineObject
        init()
    }

    /**
     * Makes the actor interactive, installs a read-only hit rect derived from bounds, and keeps
     * hit-rect listeners informed when bounds change.
     */
    private fun init() {
        isInteractive = true

        toDisposeOnExit = false

        // Hit rect mirrors the bounds, unscaled
        hitRect =
            object : Rect2() {
                override var x: Float
                    get() = this@SkeletonActor.bounds.x / this@SkeletonActor.scale
                    set(value) {
                        throw IllegalStateException("Read only")
                    }

                override var y: Float
                    get() = this@SkeletonActor.bounds.y / this@SkeletonActor.scale
                    set(value) {
                        throw IllegalStateException("Read only")
                    }

                override var width: Float
                    get() = this@SkeletonActor.bounds.width / this@SkeletonActor.scale
                    set(value) {
                        throw IllegalStateException("Read only")
                    }

                override var height: Float
                    get() = this@SkeletonActor.bounds.height / this@SkeletonActor.scale
                    set(value) {
                        throw IllegalStateException("Read only")
                    }
            }
        // hitRect is computed from bounds, so every bounds change is also a hit-rect change.
        bounds.onChange.add {
            doAfterHitRectChange()
        }
    }

    /**
     * When the spine object is already loaded the callback runs synchronously and null is
     * returned; otherwise the callback runs later through finishLoad and the load task is
     * returned.
     */
    fun loadAsync(onFinish: ((SkeletonActor) -> Unit)? = null): CompositeTask? {
        if (spineObject.isLoaded) {
            onFinish?.invoke(this)
            return null
        }
        return startLoad { finishLoad(onFinish) }
    }

    /**
     * Runs after the skeleton was applied; the one-time setup happens only while isLoaded is
     * false, but onFinish runs on each call that gets past the checks.
     */
    private fun finishLoad(onFinish: ((SkeletonActor) -> Unit)?) {
        if (isDisposed) return
        if (!isLoaded) {
            onLandscapeReady(getLandscape().info)
            // Without a stage the actor cannot be set up: a live landscape makes this an error,
            // while a disposed one is only logged and the callback is dropped.
            if (getLandscape().stage == null) {
                CrashReporter.setBoolean("landscape.isDisposed", getLandscape().isDisposed)
                CrashReporter.setBoolean("isDisposed", isDisposed)
                CrashReporter.setBoolean("hasParent", parent != null)
                if (!getLandscape().isDisposed) {
                    throw IllegalStateException("landscape.stage missing")
                }
                CrashReporter.logException(
                    IllegalStateException("landscape.stage missing because landscape is already disposed"),
                )
                return
            }
            ticker = getLandscape().renderer.ticker
            // The loaded actor stays hidden until showActor makes it visible.
            isVisible = false
            isLoaded = true
            onLoaded()
            loadedEvent.dispatch(this)
        }
        onFinish?.invoke(this)
    }

    /**
     * Must be called on the renderer thread while the landscape is alive; both are asserted before
     * anything else.
     */
    private fun startLoad(onFinish: () -> Unit): CompositeTask {
        require(!getLandscape().isDisposed)
        getLandscape().renderer.threadController.assertThread()
        // A repeated load reuses the existing task. Once that task has succeeded, the callback is
        // posted to run after the skeleton is applied, and the same task is returned.
        loadTask?.let { existingTask ->
            if (existingTask.isFinished()) {
                onExistingTaskFinished(existingTask, onFinish)
            } else {
                existingTask.onFinishSignal.add {
                    onExistingTaskFinished(existingTask, onFinish)
                }
            }
            return existingTask
        }
        val atlasUrl = getLandscape().dirUrl + "/" + skeletonName + ".zip"
        val isSnapshot = atlasUrl.startsWith("assets://")
        val task: CompositeTask =
            if (isSnapshot) {
                SpineLoadTask(getLandscape().renderer, spineObject.spineManager, atlasUrl, atlasFolder, atlasPages).apply {
                    this@SkeletonActor.texturePath?.let { setTexturePath(it) }
                }
            } else {
                SpineDownloadForLandscapeTask(getLandscape(), spineObject.spineManager, atlasFolder, atlasPages, atlasUrl, 0)
            }
        // On success the finished skeleton is applied on the renderer thread, and only then is
        // onFinish called.
        task.onFinishCallbackFun = {
            onLoadTaskFinished(task, isSnapshot, onFinish)
        }
        task.start()
        // Kept so that later calls reuse this task instead of loading again.
        loadTask = task
        return task
    }

    /**
     * Mounts the actor on the "container" slot and bone.
     */
    fun attachActor(
        actor: SkeletonActor,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
    ) {
        attachActor(actor, "container", "container", offsetX, offsetY)
    }

    /**
     * The scale passed on is the ratio of the two screen scales times the product of the
     * AngleUtil.sign values of both actors' flipState and direction: a child at screenScale 0.5
     * under a parent at 1 gets 0.5, or -0.5 when that sign product is -1.
     */
    fun attachActor(
        actor: SkeletonActor,
        slotName: String,
        boneName: String,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
    ) {
        val scaleRatio = actor.screenScale / this.screenScale
        val sx = AngleUtil.sign(flipState) * AngleUtil.sign(direction)
        val sy = AngleUtil.sign(actor.flipState) * AngleUtil.sign(actor.direction)
        attachSkeleton(
            slotName,
            boneName,
            0f,
            sx * sy * scaleRatio,
            0f,
            0f,
            0f,
            offsetX,
            offsetY,
            0f,
            true,
            actor,
        )
        // The child is then drawn through this skeleton's slot, so its own display is hidden, and
        // parentActor lets detachFromParent and isAttached find this parent.
        actor.isVisible = false
        actor.parentActor = this
    }

    /**
     * A cancelled or failed task drops the callback; otherwise it is posted to the renderer thread
     * and runs only if the actor is still alive and the skeleton is loaded.
     */
    private fun onExistingTaskFinished(
        task: CompositeTask,
        onFinish: () -> Unit,
    ) {
        if (task.isCancelled() || !task.isSuccess()) return
        getLandscape().renderer.threadController.post {
            if (!isDisposed && spineObject.isLoaded) onFinish()
        }
    }

    private fun onLoadTaskFinished(
        task: CompositeTask,
        isSnapshot: Boolean,
        onFinish: () -> Unit,
    ) {
        // On cancellation, failure or a task that produced no spine object, onFinish is never
        // called, so loadAsync callbacks stay pending.
        if (task.isCancelled() || !task.isSuccess()) return
        val loaded =
            if (isSnapshot) {
                (task as SpineLoadTask).spineObject
            } else {
                (task as SpineDownloadForLandscapeTask).spineObject
            } ?: return

        // Applying is posted to the renderer thread, where startLoad and the rest of the actor
        // run.
        getLandscape().renderer.threadController.post {
            applyLoadedSkeleton(
                loaded = loaded,
                onFinish = onFinish,
            )
        }
    }

    /**
     * Copies the loaded skeleton into the actor's own spine object, starts playback and recomputes
     * bounds before calling onFinish; a disposed actor skips all of it.
     */
    private fun applyLoadedSkeleton(
        loaded: SpineObject,
        onFinish: () -> Unit,
    ) {
        if (isDisposed) return
        spineObject.copyFrom(loaded)
        spineObject.scale = 1.0001f
        spineObject.setPlaying(true)
        bounds.copyFrom(computeBounds())
        onFinish()
    }

    /**
     * A running load is cancelled so its callbacks stop, and the reference is dropped so a later
     * startLoad would create a new task.
     */
    override fun dispose() {
        super.dispose()
        val task = loadTask
        if (task != null && task.isRunning()) {
            task.cancel()
        }
        loadTask = null
    }

    /**
     * Subscriptions made here are removed in doRemoved; removal works because bound references to
     * the same function on the same receiver compare equal in Kotlin.
     */
    override fun doAdded() {
        super.doAdded()
        spineObject.setPlaying(isPlay)
        landscapeView.context.changeEvent.add(::onLandscapeContextChange)
        updateColorTransform()
        CoreConfig.showActorPivots.add(::onShowActorPivotsChange)
    }

    /**
     * Playback only follows the play flag while the content is a SpineObject.
     */
    override fun doPlayChange(value: Boolean) {
        if ((content !is SpineObject)) return
        spineObject.setPlaying(isPlay)
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.changeEvent.remove(::onLandscapeContextChange)
        CoreConfig.showActorPivots.remove(::onShowActorPivotsChange)
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val delta = e?.delta as ContextDelta
        // Only light changes affect the actor's colour, so other context changes are ignored.
        if (!delta.allChanged && !delta.lightChanged) return

        updateColorTransform()
    }

    /**
     * Called once by finishLoad; subclasses hook doLoaded rather than this.
     */
    protected open fun onLoaded() {
        doLoaded()
    }

    protected open fun doLoaded() {}

    protected open fun onEnter() {}

    /**
     * Called by finishLoad before the stage check, with the landscape's info.
     */
    protected open fun onLandscapeReady(landscapeInfo: LandscapeInfo) {}

    private fun onShowActorPivotsChange(value: Boolean) {
        updatePivotAttachment()
    }

    /**
     * Shows "spot_red" in the "pivot" slot when pivots are shown globally or this actor is
     * highlighted; skeletons without that slot are left alone.
     */
    protected fun updatePivotAttachment() {
        if (spineObject.skeleton.hasSlot("pivot")) {
            spineObject.setAttachment(
                "pivot",
                if (CoreConfig.showActorPivots.value ||
                    pivotHighlight
                ) {
                    "spot_red"
                } else {
                    ""
                },
            )
        }
    }

    override fun updateColorTransform() {
        // When disabled the content's colour transform is left as it is.
        if (colorTransformEnabled) {
            // x is the depth divided by the projector's zoom; for example worldZ 250 with zoom 2
            // gives 125.
            val cameraZ = this.worldZ
            val x = cameraZ / landscapeView.projector.zoom
            val colorTransform = content.requestColorTransform()

            // With a tint, the base colour is the sky colour mixed toward tintColor by tintAmount,
            // and the light transform at the actor's depth is then combined into it.
            if (!java.lang.Float.isNaN(tintAmount)) {
                val cameraColorTransform = ColorUtil.createColorTransform()
                ColorUtil.setColor(
                    colorTransform,
                    ColorUtil.interpolate(landscapeContext.color, tintColor, tintAmount),
                )
                context.findColorTransform(cameraColorTransform, x, "light")
                ColorUtil.concat(colorTransform, cameraColorTransform, colorTransform)
            } else {
                landscapeView.context.findColorTransform(colorTransform, x)
            }

            content.applyColorTransform()
        }
    }

    /**
     * -1 means use the current angle; other values are wrapped into 0..359, so -90 becomes 270 and
     * 450 becomes 90. The idle animation for that angle, prefixed by the profile name when
     * present, is frozen at frame 0 on track 0, falling back to "idle/default" when the skeleton
     * lacks it.
     */
    fun setStand(etDirection: Int = -1) {
        directionLocked = true
        val angle =
            if (etDirection != -1) {
                (etDirection + 360) % 360
            } else {
                currentAngle
            }
        val pair = ArenaDirections.getAngleSpec(angle)
        val angleName = pair.first

        var animationName = "idle/$angleName"

        val profile = actorProfile
        if (profile != null) {
            val name = profile.name
            animationName = "$name/$animationName"
        }

        var actualName = animationName
        if (!spineObject.state.hasAnimation(animationName)) {
            actualName = "idle/default"
        }
        direction = pair.second
        setAnimationFrame(actualName, 0)
    }

    /**
     * Records the name and entry for the track, then updates with zero time so the new pose is
     * applied at once.
     */
    fun setAnimation(
        trackIndex: Int = 0,
        animationName: String,
        loop: Boolean = false,
        wait: Boolean = false,
    ): SpineTrackEntry {
        val track = spineObject.setAnimation(trackIndex, animationName, loop, wait)
        trackNames[trackIndex] = animationName
        animationTracks[trackIndex] = track
        spineObject.update(0f)
        return track
    }

    /**
     * With wait the animation is queued after the current one with no delay, otherwise it replaces
     * it; the entry gets the global time scale and no mix, so there is no blending with the
     * previous animation.
     */
    fun playAnimation(
        trackIndex: Int,
        animationName: String,
        loop: Boolean = false,
        wait: Boolean = false,
        onFinish: (() -> Unit)? = null,
    ): SpineTrackEntry {
        // Captured before replacement so onTrackPlayed receives the entry that was playing before.
        val currentTrack = animationTracks[trackIndex]
        val track =
            if (wait) {
                spineObject.state.addAnimation(trackIndex, animationName, loop, 0f)
            } else {
                spineObject.state.setAnimation(trackIndex, animationName, loop)
            }
        track.timeScale = CoreConfig.timeScale

        track.setMixDuration(0f)
        animationTracks[trackIndex] = track

        spineObject.update(0f)
        trackNames[trackIndex] = animationName
        animationTracks[trackIndex] = track
        onTrackPlayed(
            trackIndex,
            AnimationData(animationName, loop),
            currentTrack,
        )
        // onFinish runs when the entry's listener reports event type 3.
        if (onFinish != null) {
            track.setListener { _, type, _, _ ->
                if (type == 3) {
                    onFinish()
                }
            }
        }

        return track
    }

    /**
     * Hook called after each playAnimation with the new animation's data and the previous entry on
     * that track.
     */
    open fun onTrackPlayed(
        trackIndex: Int,
        data: AnimationData,
        previousAnim: SpineTrackEntry?,
    ) {}

    /**
     * Throws, after recording crash context, when track 0 has no recorded entry, for example after
     * clearAllTracks or stopAnimation(0).
     */
    val requireFirstTrack: SpineTrackEntry
        get() {
            val result = animationTracks[0]
            if ((result == null)) {
                CrashReporter.setString("actor.name", name)
                CrashReporter.setString("animName[0]", trackNames[0])
                CrashReporter.setBoolean("isDisposed", isDisposed)
                throw IllegalStateException("animTrack[0] is null")
            }
            return result
        }

    private fun commitGoingActivity() {
        // The activity setter sees the value equal goingActivity and clears it itself, so the next
        // line finds it already null; activity must be null beforehand or the setter throws.
        activity = goingActivity
        goingActivity = null
    }

    /**
     * Suppressed inside doCommandCommits; callers dispatch once afterwards.
     */
    private fun dispatchChange() {
        if (nestingDepth == 0) {
            changeEvent.dispatch(this)
        }
    }

    /**
     * Read from the loaded skeleton; showActor recalculates them each time the actor is shown.
     */
    fun updateAnimationFlags() {
        turnAnimated =
            (
                spineObject.state.hasAnimation("walk/turn") ||
                    spineObject.state.hasAnimation("walk/0_to_45") ||
                    spineObject.state.hasAnimation("walk/0_to_45_left")
            )
        diagonalAnimation =
            (
                spineObject.state.hasAnimation("walk/45") ||
                    spineObject.state.hasAnimation("walk/from_45")
            )
    }

    // Suppresses change dispatch while the function runs
    private fun doCommandCommits(function: () -> Unit) {
        // Only the counter is changed here; any dispatch still wanted is sent by the caller after
        // this returns.
        nestingDepth++
        function()
        nestingDepth--
    }

    /**
     * Restarts the actor from a clean state: post-update listeners and all tracks are cleared,
     * colour is refreshed and velocity zeroed before it becomes visible; onAfterShow runs before
     * isShown is set, and onEnter runs last, after flags, stand direction and pivot are current.
     */
    fun showActor() {
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        spineObject.onPostUpdate.removeAll()
        clearAllTracks()
        updateColorTransform()
        vx = 0f
        isVisible = true
        onAfterShow()
        this.isShown = true
        this.isSuspended = false
        updateAnimationFlags()
        resetStandDirection()
        updatePivotAttachment()
        onEnter()
    }

    protected open fun onAfterShow() {}

    /**
     * Priority: runWalkState while running, then the override, then the profile's walkPart, then
     * defaultWalkState, so the shown fallbacks always yield a value.
     */
    fun getActiveWalkState(): WalkParams? {
        if (activityType == "run") {
            return runWalkState
        }

        var value = walkOverride
        if (value == null) {
            value = actorProfile?.walkPart
        }
        if (value == null) {
            value = defaultWalkState
        }
        return value
    }

    /**
     * Starts from getAngleByAnimation, which is 0 here. When direction is 1, names with "/45" map
     * to 135, "/from_45" to 225, "/0" to 180, and any other angle 0 to 180; "walk/0_to_45" has no
     * "/45" and so gives 180. The result is wrapped into 0..359, e.g. -90 to 270.
     */
    fun getCurrentAngleFor(animName: String): Int {
        var angle = this.getAngleByAnimation(animName)
        if (this.direction == 1) {
            if (animName.contains("/45")) {
                angle = 135
            } else if (animName.contains("/from_45")) {
                angle = 225
            } else if (animName.contains("/0")) {
                angle = 180
            } else if (angle == 0) {
                angle = 180
            }
        }

        angle = (angle + 360) % 360

        return angle
    }

    /**
     * Returns a value per animation name: the filter's value if it gives a number, 0 for turns,
     * stop-like names and "rotation/0", walkSpeed times walkScale for walk names (100 times 1
     * gives 100), runSpeed unscaled for "run" names, and for the two 45-degree rotations abs(time
     * - 0.5) * 2, so time 0.25 gives 0.5 and time 0 or 1 gives 1.
     */
    protected open fun getAnimationAngle(
        animName: String,
        time: Float,
    ): Float {
        val animationValue = animationFilter?.invoke(animName, time)
        if (animationValue != null) {
            if (!animationValue.isNaN()) {
                return animationValue
            }
        }
        if (animName.contains("/turn")) {
            return 0f
        }

        val zeroAnimations =
            listOf(
                "$activityType/end",
                "$activityType/finish",
                "$activityType/stop",
                "rotation/0",
            )

        if (zeroAnimations.contains(animName)) {
            return 0f
        }
        val speed: Float
        val diagonalFactor: Float
        // The bare activity type name also counts as a walk animation here.
        if (animName.startsWith("walk") ||
            animName.contains("walk/") ||
            animName == currentActivityType
        ) {
            speed = walkSpeed
            diagonalFactor = walkScale
        } else if (animName.startsWith("run")) {
            return runSpeed
        } else {
            val animations45 = listOf("rotation/45", "rotation/from_45")
            if (animations45.contains(animName)) {
                return abs(time - 0.5f) * 2f
            }
            return 0f
        }

        return speed * diagonalFactor
    }

    /**
     * Returns 0 here; subclasses map animation names and times to angles, which getCurrentAngleFor
     * then adjusts for direction.
     */
    open fun getAngleByAnimation(
        anim: String,
        time: Float = 0f,
        duration: Float = 1f,
    ): Int = 0

    /**
     * An entry without an animation name yields 0.
     */
    fun getAngleByTrack(track: SpineTrackEntry): Int {
        val animationName = track.animationName ?: return 0
        return getAngleByAnimation(animationName, track.trackTime, track.trackDuration)
    }

    /**
     * Half way through the animation when the directional angle equals 2, else from the start.
     */
    open fun getFrameRatio(angle: Int): Float =
        if (toDirectionalAngle(angle) == 2) {
            0.5f
        } else {
            0f
        }

    /**
     * Truncates toward zero: 30 frames with a ratio of 0.5 gives 15.
     */
    fun getFrameOffset(
        track: SpineTrackEntry,
        angle: Int,
    ): Int = (track.frameCount.toFloat() * getFrameRatio(angle)).toInt()

    open fun resetStandDirection() {
        standDirection = 0
    }

    fun getStandDirectionalAngle(): Int = toDirectionalAngle(standDirection)

    /**
     * Leaves the angle as is when direction is 2 and passes it through AngleUtil.flip otherwise.
     */
    fun toDirectionalAngle(angle: Int): Int = if (this.direction == 2) angle else AngleUtil.flip(angle)

    /**
     * Since an empty suffix is replaced by "_left", the result is always "_left" or "_right".
     */
    fun getDirectionSuffix(): String {
        val angle = if (this.direction == 2) standDirection else AngleUtil.flip(standDirection)
        val suffix = getSuffixForDirection(angle)
        return if (suffix == "") "_left" else suffix
    }

    /** Track [trackIndex] is cleared in the spine state and in the mirrored name and entry arrays. */
    fun clearTrack(trackIndex: Int) {
        spineObject.state.clearTrack(trackIndex)
        trackNames[trackIndex] = ""
        animationTracks[trackIndex] = null
    }

    /**
     * Clears every track, sets empty animations, resets the skeleton to its setup pose and empties
     * both mirror arrays.
     */
    fun clearAllTracks() {
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0f)
        spineObject.skeleton.setToSetupPose()
        trackNames.fill("")
        animationTracks.fill(null)
        if (CoreConfig.debug && trackDebug) {
            log("===  " + name + ": clear all tracks")
        }
    }

    /**
     * With nothing recorded on track 0 the name is empty, and the angle comes from the default
     * rules.
     */
    val currentAngle: Int
        get() = this.getCurrentAngleFor(trackNames[0])

    /**
     * The active walk state's speedScale, or defaultScale when it is NaN: NaN with defaultScale 1
     * gives 1.
     */
    val walkScale: Float
        get() {
            val state = getActiveWalkState()
            val scale = if ((state != null)) state.speedScale else Float.NaN
            return if (java.lang.Float.isNaN(scale)) this.defaultScale else scale
        }

    val walkStateIndex: Int?
        get() {
            val state = getActiveWalkState()
            return state?.minValue
        }

    val walkStateFrameOffset: Int?
        get() =
            getActiveWalkState()
                ?.maxValue

    val walkStateStopData: LegPair?
        get() {
            return getActiveWalkState()
                ?.endPoint
        }

    fun getWalkStateTurnData(): LegPair? = getActiveWalkState()?.startPoint

    fun isWalkReady(): Boolean = getActiveWalkState()?.reversed ?: false

    fun isWalkMirrored(): Boolean = getActiveWalkState()?.looping ?: false

    /**
     * "0" only when the skeleton has diagonal walk animations and the activity type is "walk".
     */
    fun getTurnVariant(): String = if (this.diagonalAnimation && activityType == "walk") "0" else "default"

    open fun getDirectionOffset(): Point2 = Point2(AngleUtil.sign(direction), 0f)

    /**
     * strafeSpeed times the sign of direction, walkScale and the global time scale: 35, 1, 1 and 1
     * give 35.
     */
    val walkStrafeScale: Float
        get() = strafeSpeed * AngleUtil.sign(this.direction) * this.walkScale * CoreConfig.timeScale

    /**
     * The time scale cancels out, leaving walkStrafeScale without it times value / 2: value 10
     * with strafeSpeed 35 and both scales 1 gives 175.
     */
    fun getScaledWalkDistance(value: Float): Float {
        val scale = value / CoreConfig.timeScale / 2f
        return walkStrafeScale * scale
    }

    /**
     * The direction vector already includes the time scale, so dividing by it here cancels it;
     * distance 10 scales the vector by 5 when the time scale is 1.
     */
    fun getOffsetForDirection(
        etDirection: Int,
        distance: Float,
    ): Point2 = this.getDirectionVector(etDirection).scale(distance / CoreConfig.timeScale / 2f)

    fun setTexturePath(value: String?) {
        texturePath = value
    }

    /**
     * 90 and 270 use backSpeed on y, 0 and 180 use strafeSpeed times zScale on x, and 45 plus a
     * multiple of 90 up to 315 uses diagonalSpeed on both, each shaped by ArenaDirections and
     * scaled by walkScale and time scale.
     */
    fun getDirectionVector(etDirection: Int): Point2 =
        when (etDirection) {
            270, 90 ->
                Point2(0f, backSpeed)
                    .multiply(ArenaDirections.getDirectionVector(etDirection))
                    .scale(this.walkScale)
                    .scale(CoreConfig.timeScale)

            0, 180 ->
                Point2(strafeSpeed * this.zScale, 0f)
                    .multiply(ArenaDirections.getDirectionVector(etDirection))
                    .scale(this.walkScale)
                    .scale(CoreConfig.timeScale)

            else -> {
                val n: Int = etDirection - 45
                // Also accepts negative diagonals such as -45, where n is -90; 405 gives a
                // quotient of 4 and throws.
                if ((n % 90 == 0) && (n / 90 <= 3)) {
                    Point2(diagonalSpeed, diagonalSpeed)
                        .multiply(ArenaDirections.getDirectionVector(etDirection))
                        .scale(this.walkScale)
                        .scale(CoreConfig.timeScale)
                } else {
                    throw IllegalStateException("Check failed.")
                }
            }
        }

    /**
     * The angle name of the current angle when diagonal animations exist, otherwise "default".
     */
    fun getAngleAnimationName(): String =
        if (diagonalAnimation) {
            ArenaDirections.getAngleName(this.currentAngle)
        } else {
            "default"
        }

    open fun getTransitionAnimations(cur: String, next: String): Array<String>? = null

    fun setAnimation(
        animationName: String,
        loop: Boolean = false,
        wait: Boolean = false,
    ): SpineTrackEntry = setAnimation(0, animationName, loop, wait)

    /**
     * Sets the animation, jumps to the given frame when it is not 0, and stops the entry so the
     * pose is held there.
     */
    fun setAnimationFrame(
        trackIndex: Int,
        animationName: String,
        frame: Int = 0,
    ): SpineTrackEntry {
        val track = setAnimation(trackIndex, animationName)
        spineObject.update(0f)
        if (frame != 0) {
            track.setFrame(frame)
        }
        track.stop()
        return track
    }

    fun setAnimationFrame(
        animationName: String,
        frame: Int = 0,
    ): SpineTrackEntry = setAnimationFrame(0, animationName, frame)

    /**
     * Records the attachment with no skeleton yet and tries to attach it straight away;
     * applyAttachments needs this actor to have a container parent.
     */
    fun registerAttachment(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        offsetX: Float,
        offsetY: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String,
    ) {
        attachments[actorName] =
            Attachment(
                slot,
                bone,
                mass,
                scale,
                angBias,
                sx,
                sy,
                offsetX,
                offsetY,
                mixDuration,
                discardSlot,
                null,
            )
        applyAttachments()
    }

    /**
     * Attaches at once when the other actor's skeleton is ready, otherwise records a pending entry
     * with a null object for applyAttachments; an entry with the same actor name is replaced.
     */
    fun attachSkeleton(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        offsetX: Float,
        offsetY: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: SkeletonActor,
    ) {
        // The actor's name is the key, so it must not be null.
        val name = actor.name as String
        val otherSpineObject: SpineObject?
        if (isSkeletonReady(actor)) {
            otherSpineObject = actor.spineObject
            spineObject.attachSkeletonToSlot(
                slot,
                bone,
                mass,
                scale,
                angBias,
                sx,
                sy,
                offsetX,
                offsetY,
                mixDuration,
                discardSlot,
                otherSpineObject,
            )
        } else {
            otherSpineObject = null
        }
        attachments[name] =
            Attachment(
                slot,
                bone,
                mass,
                scale,
                angBias,
                sx,
                sy,
                offsetX,
                offsetY,
                mixDuration,
                discardSlot,
                otherSpineObject,
            )
    }

    // Attaches the skeletons of siblings that have become ready since registration
    fun applyAttachments() {
        // Pending entries are matched to siblings by name in the parent container; missing or
        // not-ready siblings are retried on the next call, and storing the object afterwards keeps
        // an entry from being attached twice.
        for ((key, value) in attachments) {
            if ((value.getObject() == null)) {
                val container = parent as DisplayObjectContainer
                val sibling = container.getChildByNameOrNull(key)
                if (sibling == null || !isSkeletonReady(sibling)) continue
                check(sibling is SkeletonActor)
                val otherSpineObject = sibling.spineObject
                spineObject.attachSkeletonToSlot(
                    value.getSlot(),
                    value.getBone(),
                    value.getMass(),
                    value.getScale(),
                    value.getAngBias(),
                    value.getSx(),
                    value.getSy(),
                    value.getOffsetX(),
                    value.getOffsetY(),
                    value.getMixDuration(),
                    value.isDiscardSlot(),
                    otherSpineObject,
                )
                value.setObject(otherSpineObject)
            }
        }
    }

    /**
     * Ready means the texture exists and its GL texture is created; a non-SkeletonActor throws,
     * and a ready texture on an unloaded skeleton fails the check.
     */
    private fun isSkeletonReady(e: DisplayObject): Boolean {
        if (e !is SkeletonActor) throw IllegalStateException("Check failed.")
        val spineObject = e.spineObject
        val texture = spineObject.texture
        if ((texture == null) || !texture.isGlCreated) return false
        check(spineObject.isLoaded)
        return true
    }

    open fun getSkin(): String? = skin

    /**
     * A null skin is applied as an empty skin name, and the setup pose reset is followed by
     * re-evaluating the pivot attachment.
     */
    open fun setSkin(skin: String?) {
        if (this.skin == skin) return
        this.skin = skin
        spineObject.skeleton.skin = skin ?: ""
        spineObject.skeleton.setToSetupPose()
        updatePivotAttachment()
    }

    /**
     * Requires the actor to be attached and registered under its name, else this throws; its own
     * display becomes visible again once removed from the slot.
     */
    fun detachSkeleton(actor: SkeletonActor) {
        checkNotNull(actor.parentActor)
        val slotName = actor.name as String
        removeSkeletonFromSlot(slotName)
        actor.isVisible = true
        actor.parentActor = null
    }

    fun removeSkeletonFromSlot(actorName: String) {
        // Removing an unknown name throws instead of being ignored.
        val attachment = checkNotNull(attachments.remove(actorName))
        val slotName = attachment.getSlot()
        spineObject.removeSkeletonFromSlot(slotName)
    }

    /**
     * The bone position scaled by the actor's scale.
     */
    fun getBoneOffset(boneName: String): Point2 {
        val skeletonX = spineObject.getBonePosition(boneName)
        return skeletonX.scale(this.scale)
    }

    /**
     * The x coordinate is multiplied by the sign of direction so it follows the facing.
     */
    fun getBoneOffsetFlipped(boneName: String): Point2 {
        val position = this.getBoneOffset(boneName)
        position.values[0] = position.values[0] * AngleUtil.sign(this.direction)
        return position
    }

    /**
     * The facing-adjusted bone offset added to the actor's world position.
     */
    fun getBoneWorldPosition(boneName: String): Point2 {
        val position = getBoneOffsetFlipped(boneName)
        return position.add(this.worldPositionXY)
    }

    fun detachFromParent() {
        parentActor?.detachSkeleton(this)
    }

    fun isAttached(): Boolean = parentActor != null

    /**
     * The script starts only after loading succeeds and the actor is still alive; a failed load
     * never runs it.
     */
    fun runScriptLoaded(
        script: Script,
        onFinish: ((Script) -> Unit)? = null,
    ) {
        this.loadAsync {
            if (isDisposed) return@loadAsync
            this.runScript(script, onFinish)
        }
    }

    /**
     * Cancels any running script and then resets the actor through resetActivityState.
     */
    fun clearScript() {
        val script = script
        script?.cancel()

        resetActivityState()
    }

    /**
     * Reads the spine state's own track 0 and passes the fraction of its time: 0.3 of 1.2 gives
     * 0.25, which for "rotation/45" yields 0.5.
     */
    fun getAnimationProgress(): Float {
        val animTrack = spineObject.state.getCurrent(0)
        if (animTrack != null) {
            val name = animTrack.animationName
            if (name != null) {
                return getAnimationAngle(name, animTrack.trackTime / animTrack.trackDuration)
            }
        }

        return 0f
    }

    /**
     * Does nothing when neither activity nor goingActivity is set.
     */
    fun finishActivityIfSet() {
        if (!hasActivity()) return
        setActivityFinished(true)
    }

    /**
     * Finishing twice without a reset throws; setting the same value otherwise does nothing, and
     * each real change dispatches.
     */
    fun setActivityFinished(value: Boolean) {
        val finished = activityFinished
        if (finished && value) {
            throw IllegalStateException("Finishing activity for the second time for " + name)
        }
        if (finished == value) return
        activityFinished = value
        dispatchChange()
    }

    fun getToDirectionalAngle(angle: Int): Int = if (this.direction == 2) angle else AngleUtil.flip(angle)

    fun hasActivity(): Boolean = !(activity == null && goingActivity == null)

    /**
     * True while the type is current or pending and not yet finished.
     */
    fun isActivityActive(name: String): Boolean = ((activity == name) || (goingActivity == name)) && !this.activityFinished

    /**
     * Measures the skeleton with the default skin when none is set, posing boundsAnimation on
     * track 0 when one is configured and then clearing it back to the setup pose, and restores the
     * skin afterwards. The result is scaled: 100 wide at scale 0.5 gives 50.
     */
    open fun computeBounds(): Rect2 {
        val skin = spineObject.skeleton.skin
        var skinApplied = false
        val defaultSkin = this.defaultSkin
        if (skin == "" && defaultSkin != null) {
            skinApplied = true
            spineObject.skeleton.skin = defaultSkin
        }

        val r: Rect2
        if (boundsAnimation != null) {
            spineObject.state.setAnimation(0, (checkNotNull(boundsAnimation)), true)
            spineObject.update(0f)
            r = spineObject.getBounds(0)
            spineObject.state.clearTrack(0)
            spineObject.state.setEmptyAnimations(0f)
            spineObject.skeleton.setToSetupPose()
        } else {
            r = spineObject.getBounds(1)
        }

        if (skinApplied) {
            spineObject.skeleton.skin = skin
        }

        return Rect2(r.x * scale, r.y * scale, r.width * scale, r.height * scale)
    }

    fun setAnimationFilter(value: ((String, Float) -> Float)?) {
        animationFilter = value
    }

    fun getAnimationFilter(): ((String, Float) -> Float)? = animationFilter

    open val currentActivityType: String
        get() = activityType

    /**
     * Walk and run tags share "stand" and "rotation/0", so the union holds 18 names.
     */
    open val availableActivityTypes: Set<String>
        get() = buildTags("walk") + buildTags("run")

    /** The actor's tagged animation names; subclasses add their own to the activity types'. */
    open fun getDefaultTags(): Set<String> = availableActivityTypes

    /**
     * Requires a pending activity; if it is already the current one nothing happens, otherwise it
     * is committed without intermediate dispatches and one change is sent. The current activity
     * must be null or the setter throws.
     */
    fun enterGoingActivity() {
        check(!isDisposed)
        val value =
            checkNotNull(goingActivity) {
                "goingActivity is null on enter for " + name
            }
        if (activity == value) return
        log("enterGoingActivity() value=" + goingActivity + " for " + name)
        doCommandCommits { commitGoingActivity() }
        dispatchChange()
    }

    /**
     * acceptsActivity is false here; an override that accepts must have made the type current or
     * pending, or the check throws.
     */
    fun tryActivity(type: String): Boolean {
        val result = acceptsActivity(type)
        if (result) {
            check(isActivityActive(type))
        }
        return result
    }

    protected open fun acceptsActivity(type: String): Boolean = false

    /**
     * Nothing happens when all three are already clear; otherwise they are cleared together and
     * one change is dispatched.
     */
    fun resetActivity() {
        if ((activity == null) && (goingActivity == null) && !this.activityFinished) return
        log("resetActivity() for " + name)
        doCommandCommits {
            activity = null
            goingActivity = null
            setActivityFinished(false)
        }
        dispatchChange()
    }

    /**
     * Only the entry mirror is cleared; trackNames keeps the name, so currentAngle still reads it.
     */
    fun stopAnimation(
        trackIndex: Int,
        mixDuration: Float = 0f,
    ) {
        spineObject.state.setEmptyAnimation(trackIndex, mixDuration)
        animationTracks[trackIndex] = null
    }

    open fun getAnimationOffset(animName: String): Float = 0f

    fun requireActorProfile(): SkeletonDescriptor = actorProfile ?: throw IllegalStateException("Required value was null.")

    fun getActorProfile(): SkeletonDescriptor? = actorProfile

    fun setActorProfile(value: SkeletonDescriptor?) {
        actorProfile = value
    }

    fun hasAttachment(actor: SkeletonActor): Boolean = attachments[actor.name] != null

    fun setWalkOverride(value: WalkParams?) {
        walkOverride = value
    }

    fun setSpineScale(value: Float) {
        spineScale = value
    }

    fun setDefaultScale(value: Float) {
        defaultScale = value
    }

    fun setAtlasPages(value: Array<String>) {
        atlasPages = value
    }

    fun setDefaultSkin(value: String?) {
        defaultSkin = value
    }

    /**
     * The actor's scale times the projector's: 0.5 and 2 give 1.
     */
    fun getProjectedScale(): Float {
        val currentProjector =
            checkNotNull(projector) {
                "Projector must be available. Use the method after the actor is added to Landscape"
            }
        return scale * currentProjector.scale
    }

    fun isLandscapeDark(): Boolean = this.landscapeContext.isDark

    // True when the sun is more than 6 degrees below the horizon
    fun isSunBelowTwilight(): Boolean = getLandscape().context.weatherMoment.sunMoonState.sunPosition.elevation < -6.0

    /**
     * Only one release callback may be pending; registering another before it runs throws.
     */
    fun setReleaseCallback(cb: () -> Unit) {
        check(!isReleasePending)
        releaseCallback = cb
        isReleasePending = true
    }

    /**
     * The flag is cleared before the callback runs, so the callback may register a new one.
     */
    fun invokeReleaseCallback() {
        check(isReleasePending)
        isReleasePending = false
        releaseCallback?.invoke()
        releaseCallback = null
    }

    override var worldZ: Float
        get() = super.worldZ
        set(value) {
            val old = super.worldZ
            if (value == old) return
            super.worldZ = value

            // Colour depends on depth, so it is refreshed in steps: from 0, moving to 30 does
            // nothing, while 60 refreshes and becomes the new reference.
            if (abs(lastWorldZ - value) > 50f) {
                lastWorldZ = value
                updateColorTransform()
            }
        }

    /**
     * Runs any pending release callback first, then hides and suspends the actor, clears pseudoZ
     * and activity state, and ends with the doReset hook.
     */
    open fun resetActivityState() {
        if (isReleasePending) {
            invokeReleaseCallback()
        }
        this.isVisible = false
        this.isShown = false
        this.isSuspended = true
        this.pseudoZ = Float.NaN
        resetActivity()
        doReset()
    }

    /** The actor's own state to clear when the arena resets it (resetActivityState). */
    protected open fun doReset() {
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible != value) {
                super.isVisible = value
                // Colour is refreshed on becoming visible, but only once the actor is on a stage.
                if (value && stage != null) {
                    updateColorTransform()
                }
            }
        }

    fun setColorTransformEnabled(value: Boolean) {
        colorTransformEnabled = value
    }

    fun setBoundsAnimation(value: String?) {
        boundsAnimation = value
    }

    /**
     * Holds the arguments passed to attachSkeletonToSlot, plus the attached spine object, which
     * stays null until the attachment has been applied.
     */
    class Attachment(
        private var slot: String,
        private var bone: String,
        private val mass: Float,
        private val scale: Float,
        private val angBias: Float,
        private val sx: Float,
        private val sy: Float,
        private val offsetX: Float,
        private val offsetY: Float,
        private val mixDuration: Float,
        private val discardSlot: Boolean,
        private var obj: SpineObject?,
    ) {
        fun getAngBias(): Float = angBias

        fun getBone(): String = bone

        fun isDiscardSlot(): Boolean = discardSlot

        fun getMass(): Float = mass

        fun getMixDuration(): Float = mixDuration

        fun getObject(): SpineObject? = obj

        fun getScale(): Float = scale

        fun getSlot(): String = slot

        fun getSx(): Float = sx

        fun getSy(): Float = sy

        fun getOffsetX(): Float = offsetX

        fun getOffsetY(): Float = offsetY

        fun setBone(a: String) {
            bone = a
        }

        fun setObject(a: SpineObject?) {
            obj = a
        }

        fun setSlot(a: String) {
            slot = a
        }

        override fun hashCode(): Int {
            var result = slot.hashCode()
            result = 31 * result + bone.hashCode()
            result = 31 * result + mass.hashCode()
            result = 31 * result + scale.hashCode()
            result = 31 * result + angBias.hashCode()
            result = 31 * result + sx.hashCode()
            result = 31 * result + sy.hashCode()
            result = 31 * result + offsetX.hashCode()
            result = 31 * result + offsetY.hashCode()
            result = 31 * result + mixDuration.hashCode()
            result = 31 * result + discardSlot.hashCode()
            result = 31 * result + (obj?.hashCode() ?: 0)
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Attachment) return false

            if (slot != other.slot) return false
            if (bone != other.bone) return false
            if (mass.compareTo(other.mass) != 0) return false
            if (scale.compareTo(other.scale) != 0) return false
            if (angBias.compareTo(other.angBias) != 0) return false
            if (sx.compareTo(other.sx) != 0) return false
            if (sy.compareTo(other.sy) != 0) return false
            if (offsetX.compareTo(other.offsetX) != 0) return false
            if (offsetY.compareTo(other.offsetY) != 0) return false
            if (mixDuration.compareTo(other.mixDuration) != 0) return false
            if (discardSlot != other.discardSlot) return false
            if (obj != other.obj) return false

            return true
        }

        override fun toString(): String =
            "Attachment(slot=" + slot + ", bone=" + bone + ", mass=" + mass + ", scale=" + scale +
                ", angBias=" + angBias + ", sx=" + sx + ", sy=" + sy + ", x=" + offsetX + ", y=" + offsetY +
                ", mixDuration=" + mixDuration + ", discardSlot=" + discardSlot + ", obj=" + obj + ")"
    }

    enum class InertiaMode {
        INERTIA,
        NO_INERTIA,
    }

    enum class StandMode {
        BY_DIRECTION,
        BY_ANIMATION,
    }

    companion object {
        /**
         * Each activity contributes eight prefixed tags plus the shared "stand" and "rotation/0".
         */
        private fun buildTags(activity: String): Set<String> =
            setOf(
                activity + "/turn",
                activity + "/start",
                activity + "/stop",
                activity + "/end",
                activity + "/finish",
                activity + "/stay",
                "stand",
                activity + "/default",
                activity + "/0",
                "rotation/0",
            )

        /**
         * 1 gives "_left", 2 gives "_right", and any other value gives an empty suffix.
         */
        fun getSuffixForDirection(direction: Int): String =
            when (direction) {
                1 -> "_left"
                2 -> "_right"
                else -> ""
            }
    }
}
