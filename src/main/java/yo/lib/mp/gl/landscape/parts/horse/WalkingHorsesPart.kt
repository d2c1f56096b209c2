/*
 * Manages a small herd of walking animals on a landscape: two animation sources, one for role 0
 * and one for role 1, are built from texture atlases and shared by every child horse part. doInit
 * creates the atlas tasks, requestHorseSource turns a loaded atlas into a cached source, and
 * doAttach copies the cached sources into roleSources, scheduling a delayed load when the role 0
 * source is missing. A one-shot spawn timer adds horses up to a limit while playing outside
 * winter, and it is re-checked after every spawn, removal, context change or play change. Each
 * child acquires from its role source and must release it when it goes.
 */
package yo.lib.mp.gl.landscape.parts.horse

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.severe
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.RsTimer
import rs.lib.mp.gl.display.MovieClipVectorSource
import rs.lib.mp.pixi.DpiFolders
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureAtlasLoadTask
import yo.lib.mp.gl.animals.horse.HorseActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

open class WalkingHorsesPart(name: String, subName: String? = null) : LandscapePart(name, subName) {
    /**
     * Divided by the texture scale factor in addHorsePart before it is applied to each child.
     */
    var horseScale = 1.0f

    /** Role 0 horses are named and coloured as the alternative set (Billy, Washy). */
    var alternativeHorses = false

    /**
     * Sources actually used for spawning, indexed by role; a null entry means that role cannot be
     * spawned. The sources themselves are owned by horseSources.
     */
    private val roleSources = arrayOfNulls<MovieClipVectorSource>(2)
    /**
     * Role waiting for the delayed load; -1 means no load is pending.
     */
    private var roleToPreload = -1
    /**
     * Must be set before attach: spawnInitialHorses makes one horse per area and createHorsePart
     * picks from it.
     */
    lateinit var areas: ArrayList<HorseState>

    /**
     * Never reset in the code shown, so these count spawns over the part's whole life.
     */
    private var marfaCount = 0
    private var millieCount = 0
    /**
     * Counts onReady calls, including ones with a null source, so the preload task also completes
     * when a load fails.
     */
    private var loadedSourceCount = 0
    private lateinit var rolesLoadedTask: NoOpTask
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<MovieClipVectorSource?>
    private val preloadTimer: RsTimer
    private val spawnTimer: RsTimer

    init {
        // Children copy this distance in addHorsePart.
        setDistance(1000f)
        this.preloadTimer = RsTimer(1000, 1)
        this.spawnTimer = RsTimer(1000, 1)
    }

    private val roleLoadedCallbackInstance: MovieClipVectorSource.MovieClipVectorSourceListener =
            object : MovieClipVectorSource.MovieClipVectorSourceListener {
        override fun onReady(a1: MovieClipVectorSource?) {
            if (++loadedSourceCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    private fun disposeHorseParts() {
        if (!hasRoleSources()) return
        // Each dispose must take the part out of children, otherwise this loop never ends; the last
        // part is removed first.
        while (children.isNotEmpty()) {
            val b1 = children[children.size - 1] as WalkingHorsePart
            val v = b1.horse.role
            val a1 = checkNotNull(roleSources[v])
            a1.release()
            b1.dispose()
        }
    }

    private fun loadHorseSource(index: Int, atlas: TextureAtlasLoadTask, callback: MovieClipVectorSource.MovieClipVectorSourceListener) {
        atlas.whenLoaded(HorseAtlasLoadListener(callback, this, index))
    }

    private fun spawnHorseAndStart() {
        val b1 = createHorsePart()
        b1.placeRandomly()
        b1.startStandIdle()
    }

    private fun startRandomHorse() {
        val b1 = createHorsePart()
        b1.walkIn()
    }

    private fun updateHorsesOnTick() {
        if (!isNotWinter()) {
            disposeHorseParts()
        }
        updateSpawnTimer()
    }

    private fun updateSpawnTimer() {
        var needSpawn = false
        // The limit is 1 when there is no role 0 source, or when there is a single area whose
        // enabled flag differs from reversed. For example, one area with enabled true and reversed
        // false allows 1 horse, and two areas allow 2.
        val maxNumHorses = if (roleSources[0] == null || areas.size == 1 && areas[0].enabled != areas[0].reversed) 1 else 2
        if (isPlay() && hasRoleSources() && isNotWinter() && children.size < maxNumHorses) {
            needSpawn = true
        }

        // Returning when the wanted state already matches keeps a running countdown from being
        // restarted and its delay redrawn.
        if (needSpawn == spawnTimer.isRunning) return
        if (!needSpawn) {
            spawnTimer.stop()
            return
        }
        // With horses present the next arrival is 10 to 60 s away, so a draw of 25.3 gives 25300
        // ms. An empty field gets a horse after 1 s.
        val interval: Long = if (children.size > 0) {
            (RandomUtils.randomFloat(10f, 60f) * 1000).toLong()
        } else 1000
        // In test mode the timer is never started, so no automatic spawns happen.
        if (CoreConfig.isTestMode) return
        spawnTimer.delay = interval
        spawnTimer.cancel()
        spawnTimer.start()
    }

    private fun createHorsePart(): WalkingHorsePart {
        val size = children.size
        var a1: HorseState? = null
        if (size != 0) {
            a1 = (children[0] as WalkingHorsePart).area
        }

        // Avoid placing the new horse in the same area as the first one
        var index = RandomUtils.randomInt(0, areas.size - 1)
        var a2 = areas[index]
        // Only indexes 0 and 1 are swapped, so with three areas a clash on index 2 moves the horse
        // to area 0.
        if (a1 != null && a2 === a1 && areas.size > 1) {
            index = if (index == 0) 1 else 0
            a2 = areas[index]
        }

        val hasMillie = roleSources[0] != null
        // While a role 0 source exists, role 1 is picked at most once: after the first one
        // marfaCount stays at 1 and hasMarfa stays false.
        val hasMarfa = roleSources[1] != null && marfaCount != 1
        var role = if (hasMillie) 0 else 1
        // Without a role 0 source every horse is role 1. Otherwise a role 1 horse is chosen with a
        // 50% chance, and only while hasMarfa holds.
        if (!hasMillie || Random.nextFloat() < 0.5f && hasMarfa) {
            role = 1
            marfaCount++
        } else {
            millieCount++
        }

        val b1 = addHorsePart(role, a2)
        add(b1)
        // White is the default tint, and only the name rules below change it.
        var color = 0xffffff
        // Later name checks override earlier ones: Oilly (5% chance) overrides Franky, and the
        // alternative-children option overrides both, with its own colours.
        if (role == 0) {
            b1.name = "Millie"
            // Only the second role 0 horse ever spawned gets this name and tint; millieCount was
            // already increased above.
            if (millieCount == 2) {
                b1.name = "Franky"
                color = 0xe5e4e4
            }

            if (Random.nextFloat() < 0.05f) {
                b1.name = "Oilly"
                color = 0x555555
            }
            if (alternativeHorses) {
                b1.name = "Billy"
                if (millieCount == 2) {
                    b1.name = "Washy"
                    color = 0xedbe8a
                } else {
                    color = 0xbf9260
                }
            }
        } else if (role == 1) {
            b1.name = "Marfa"
        }
        b1.color = color
        return b1
    }

    private fun isNotWinter(): Boolean {
        return context.momentEvent.getSeasonId() != "winter"
    }

    private fun hasRoleSources()= roleSources[0] != null || roleSources[1] != null

    override fun doAttach() {
        // The role to load later is picked by a coin flip. If it is role 1, roleSources[0] stays
        // null and the herd limit stays at 1.
        val role = if (Random.nextFloat() < 0.5f) 0 else 1
        roleSources[0] = getHorseSource(0)
        roleSources[1] = getHorseSource(1)
        if (roleSources[0] == null) {
            if (role == -1) {
                CrashReporter.logException(IllegalStateException("role is -1"))
            }
            roleToPreload = role
            preloadTimer.tickEvent.add(ignitePreloadListener)
            preloadTimer.start()
        }
        // The first herd walks in straight away, with one horse per area, but only when the role 0
        // source is already there.
        if (isNotWinter() && hasRoleSources() && !CoreConfig.isTestMode) {
            spawnInitialHorses()
        }
        // The listener is added before updateSpawnTimer so that the first scheduled tick is
        // handled.
        spawnTimer.tickEvent.add(spawnTimerListener)
        updateSpawnTimer()
    }

    override fun doDetach() {
        // Releases every child's acquire and then undoes each listener and timer that doAttach set
        // up.
        disposeHorseParts()
        preloadTimer.tickEvent.remove(ignitePreloadListener)
        preloadTimer.stop()
        spawnTimer.tickEvent.remove(spawnTimerListener)
        spawnTimer.stop()
    }

    override fun onDispose() {
        // A part never attached (its scene page didn't come) made no atlas loads.
        if (!::horseAtlasTasks.isInitialized) return
        var atlasTask = horseAtlasTasks[0]
        if (atlasTask != null) {
            if (!atlasTask.isFinished()) atlasTask.cancel()
            // Only a successful load owns a texture that needs disposing; a cancelled or failed
            // one does not.
            if (atlasTask.isSuccess()) atlasTask.requireAtlasTexture().dispose()
        }

        atlasTask = horseAtlasTasks[1]
        if (atlasTask != null) {
            if (!atlasTask.isFinished()) atlasTask.cancel()
            if (atlasTask.isSuccess()) atlasTask.requireAtlasTexture().dispose()
        }

        // Sources live here, not in roleSources, so they are disposed once, however many children
        // acquired them.
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()
    }

    override fun doInit() {
        // Must run before requestHorseSource or onDispose, because both read the lateinit arrays
        // it fills.
        createAtlasTasks()
    }

    override fun doContextChange(delta: ContextDelta) {
        // Only a full or day change can move the season, so other deltas are ignored, as is a part
        // with no sources.
        if (!hasRoleSources() || !delta.allChanged && !delta.dayChanged) return
        updateHorsesOnTick()
    }

    override fun doPlay(value: Boolean) {
        // Pauses or resumes the countdown in place; the re-check then starts it if a spawn is due.
        spawnTimer.setRunning(value)
        if (value) {
            updateSpawnTimer()
        }
    }

    override fun doSpecialEvent(command: String): Boolean {
        if ("q" == command) {
            // Unlike timed spawns, this horse appears at a random spot standing idle instead of
            // walking in. Returning true marks the command as handled.
            spawnHorseAndStart()
            return true
        }
        return false
    }

    override fun createPreloadTask(): Task2? {
        // Returns null, meaning nothing to wait for, unless test mode or preloadAllParts asks for
        // eager loading.
        if (!CoreConfig.isTestMode && !CoreConfig.preloadAllParts) return null
        this.rolesLoadedTask = NoOpTask()
        // Both requests share one callback, and the task finishes on the second onReady call.
        requestHorseSource(0, roleLoadedCallbackInstance)
        requestHorseSource(1, roleLoadedCallbackInstance)
        return rolesLoadedTask
    }

    // Role 0 uses the horse atlas, role 1 the cow atlas
    private fun createAtlasTasks() {
        // For example, 320 dpi selects dpiIndex 3 and 160 dpi selects -1.
        val isXHDPI = DeviceInfo.densityDpi >= 240
        horseAtlasTasks = arrayOfNulls<TextureAtlasLoadTask>(2)
        horseSources = arrayOfNulls<MovieClipVectorSource>(2)
        val h1 = TextureAtlasLoadTask(context.renderer, "landscape/share/animal/horse", 2)
        h1.dpiIndex = if (isXHDPI) 3 else -1
        horseAtlasTasks[0] = h1

        val h2 = TextureAtlasLoadTask(context.renderer, "landscape/share/animal/cow", 2)
        h2.dpiIndex = if (isXHDPI) 3 else -1
        horseAtlasTasks[1] = h2
    }

    private fun spawnInitialHorses() {
        // No horses walk in when the role 0 source is missing.
        val c = if (roleSources[0] != null) areas.size else 0
        for (i in 0 until c) {
            val b1 = createHorsePart()
            b1.walkIn()
        }
    }

    private inner class HorseSourceLoadListener(
            private val atlas: TextureAtlasLoadTask,
            private val part: WalkingHorsesPart,
            private val index: Int,
            private val callback: MovieClipVectorSource.MovieClipVectorSourceListener) : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // Removing itself first makes the listener fire only once, even if the signal fires
            // again.
            atlas.onFinishSignal.remove(this)
            part.loadHorseSource(index, atlas, callback)
        }
    }

    private inner class HorseAtlasLoadListener(
            private val callback: MovieClipVectorSource.MovieClipVectorSourceListener,
            private val part: WalkingHorsesPart,
            private val index: Int
    ) : TextureAtlasLoadTask.Callback2 {

        override fun onLoaded(g: TextFormat?) {
            if (g == null) {
                callback.onReady(null)
                return
            }
            // Caching the source here lets later requestHorseSource calls answer at once without
            // touching the atlas.
            part.horseSources[index] = HorseActor.createHorseAnimation(index, g)
            callback.onReady(part.horseSources[index])
        }
    }

    /**
     * Answers from the cache, builds from a finished atlas, or waits for the atlas and starts it
     * if idle. When no atlas task exists for the index, it returns without calling back.
     */
    fun requestHorseSource(index: Int, callback: MovieClipVectorSource.MovieClipVectorSourceListener) {
        val source = horseSources[index]
        if (source != null) {
            callback.onReady(source)
            return
        }
        val atlas = horseAtlasTasks[index] ?: return

        if (atlas.isFinished()) {
            loadHorseSource(index, atlas, callback)
        } else {
            atlas.onFinishSignal.add(HorseSourceLoadListener(atlas, this, index, callback))
            if (!atlas.isRunning) {
                atlas.start()
            }
        }
    }

    private val ignitePreloadListener : ObjectEventListener<RsTimer> = object: ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            // roleToPreload is cleared once a load lands, so later ticks log and do nothing.
            if (roleToPreload == -1) {
                severe("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            requestHorseSource(roleToPreload, movieClipReadyCallback)
        }
    }

    private val movieClipReadyCallback = object : MovieClipVectorSource.MovieClipVectorSourceListener {
        override fun onReady(a1: MovieClipVectorSource?) {
            // A load that finishes after the part stops being active, or that fails, leaves
            // roleSources unchanged.
            if (!isActive || a1 == null) return
            if (roleToPreload == -1) {
                severe("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            roleSources[roleToPreload] = a1
            roleToPreload = -1
            if (isNotWinter()) {
                // Spawning can start now that a role source exists.
                updateSpawnTimer()
            }
        }
    }

    private val spawnTimerListener: ObjectEventListener<RsTimer> = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            if (CoreConfig.isTestMode) return

            // Each tick adds one horse, and the re-check either schedules the next one or stops at
            // the limit.
            startRandomHorse()
            updateSpawnTimer()
        }
    }

    fun addHorsePart(role: Int, area: HorseState): WalkingHorsePart {
        if (!hasRoleSources()) throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")

        val roleSource = checkNotNull(roleSources[role])
        // Every acquire here must be matched by a release in removeHorsePart or disposeHorseParts.
        val component = roleSource.acquire()
        val size: Int = children.size
        // Names follow the child count, so horse1 is the first child; a name can repeat after a
        // removal.
        val b1 = WalkingHorsePart(this, area, role, component, "horse" + (size + 1))
        b1.setDistance(getDistance())
        val m = component[0].subTextures[0].texture.scaleMode
        // dx compares the texture's scale to that of folder 1. If it is twice as large, dx is 2
        // and the horse is drawn at half of horseScale. A scaleMode of -1 leaves dx at 1.
        var dx = if (m != -1) DpiFolders.scaleFor(m) / DpiFolders.scaleFor(1) else 1f

        val c1 = b1.horse
        b1.setScale(horseScale / dx)

        val e0: Float = vectorScale
        // Vertical position is the area's y, in vector units.
        c1.worldY = area.y * e0

        return b1
    }

    fun getHorseSource(i: Int): MovieClipVectorSource? {
        return horseSources[i]
    }

    fun removeHorsePart(part: WalkingHorsePart) {
        // Re-checking the timer lets a replacement be scheduled after a horse leaves.
        // Release pairs with the acquire in addHorsePart.
        val roleSource = checkNotNull(roleSources[part.horse.role])
        roleSource.release()
        part.dispose()
        // Lets a replacement be scheduled after a horse leaves.
        updateSpawnTimer()
    }

    companion object {
    }
}
