/*
 * Builds an ocean landscape from a water layer, an ocean life part, seagull birds and a reflection
 * layer, and keeps them in step with the landscape's custom JSON and the season. doInit creates
 * the parts. onAttach configures the water layer and inserts it. onAttached sets the projection
 * and sky reflection, then applies the settings. Preloading prepares the sound pack and downloads
 * a resource file on the app thread controller, while the water layer loads in parallel, all under
 * a 2000 ms timeout. Changes to the landscape info reapply the settings and the life visibility
 * through a listener that is added in onAttach and removed in onDetached.
 */
package yo.nativeland.ocean

import rs.core.App
import rs.core.system.DeviceInfo
import rs.core.json.JsonUtil
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.task.TimeoutTask
import rs.core.task.CompositeTask
import rs.core.file.DirectoryPath
import rs.lib.mp.debug.RenderInfo
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.pixi.GlCapabilities
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.water.real.OceanSound
import yo.lib.mp.gl.landscape.parts.water.real.WaterLayer
import yo.lib.mp.gl.landscape.parts.water.real.WaterLayerLoadTask
import yo.lib.mp.gl.landscape.sky.ClassicSky
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape : Landscape() {
    lateinit var waterLayer: WaterLayer

    lateinit var life: OceanLifePart

    private lateinit var birds: BirdsPart

    lateinit var reflection: LandscapeReflection

    /**
     * Kept so that dispose can cancel sound loading.
     */
    private var loadTask: OceanSound.SoundLoadTask? = null

    /**
     * This stays null unless the download succeeds.
     */
    var resourceFile: DirectoryPath? = null

    /**
     * Set from the "fishAndShips" flag. It controls both whether birds are present and whether
     * life is shown.
     */
    private var birdsEnabled = false

    /**
     * The defaults are sand on, fishAndShips on and ice off. Birds are added or removed only when
     * the wanted state differs from whether they have a parent, so repeated calls never add them
     * twice.
     */
    private fun applyCustomSettings() {
        val jo = checkNotNull(info).customJson
        val sand = JsonUtil.getBoolean(jo, "sand", true)
        waterLayer.setBeach(sand)
        birdsEnabled = JsonUtil.getBoolean(jo, "fishAndShips", true)
        if (birdsEnabled != (birds.parent != null)) {
            if (birdsEnabled) {
                view.rootPart.add(birds)
            } else {
                view.rootPart.remove(birds)
            }
        }

        val ice = JsonUtil.getBoolean(jo, "ice", false)
        waterLayer.setAllowInteractive(ice)
    }

    /**
     * Life is shown only when birds are enabled, unless it is winter and the water is in ICE
     * state. For example, winter with ICE hides it, while winter with liquid water shows it. The
     * method returns early when life is already in the wanted state.
     */
    private fun updateLifeVisibility() {
        val winter = context.momentEvent.getSeasonId() == "winter"
        val hidden = winter && waterLayer.state == WaterLayer.WaterState.ICE
        val show = birdsEnabled && !hidden
        if (show == (life.parent != null)) {
            return
        }
        if (show) {
            view.rootPart.add(life)
        } else {
            view.rootPart.remove(life)
        }
    }

    override fun doDispose() {
        waterLayer.dispose()
        // Cancelling is posted to the app thread controller rather than run inline.
        App.getThreadController().post {
            cancelLoadTask()
        }

        super.doDispose()
    }

    override fun doInit() {
        view = LandscapeView(this)
        view.setOffset(0.0f, 0.0f)
        view.zoom = 1.0f

        waterLayer = WaterLayer(view)

        life = OceanLifePart(waterLayer)
        // Life is added at once. updateLifeVisibility may remove it later.
        view.rootPart.add(life)

        /**************
         * birds
         *************/
        birds = BirdsPart(300f, "birds", "life")
        birds.offsetY = -100f
        birds.type = "seagull"
        view.rootPart.add(birds)

        reflection = LandscapeReflection(context)



    }

    /**
     * The listener is held in a field so that onDetached can remove the same instance.
     */
    private val infoListener = ObjectEventListener<DeltaEvent> { e -> onInfoChanged(e.delta as LandscapeInfoDelta) }

    override fun onAttach() {
        checkNotNull(info).onChange.addListener(infoListener)
        val jo = checkNotNull(info).customJson
        val sand = JsonUtil.getBoolean(jo, "sand", true)
        val ice = JsonUtil.getBoolean(jo, "ice", false)
        val landscapeContainer = view.rootPart.container

        val water = waterLayer

        water.reflection = reflection

        water.x = 0f
        water.y = 0f
        water.setViewSize(viewWidth.toFloat(), lastViewHeight.toFloat())

        // Refraction (the water's subsurface scattering) follows the quality check. Depth also needs
        // advanced GL features. The water layer has no quality or specular switch of its own.
        val hqAllowed = isHighQualityAllowed()
        water.setBeach(sand)
        water.setFoamGlobal(false)
        water.setInteractive2(true)
        water.setSss(hqAllowed)
        // Deep water needs both advanced GL features and the quality check.
        water.setDeepWater(GlCapabilities.hasAdvancedFeatures() and hqAllowed)
        water.setAllowInteractive(ice)

        // Index 0 puts the water below every other child of the root container.
        landscapeContainer.addChildAt(water, 0)
    }

    override fun onAttached() {
        // A view height of 1000 gives a focal length of 500 / tan 12.5°, which is about 2255.
        val projector = Projection2()
        // A field of view of 25 degrees over the view's height.
        projector.setFocalLength(lastViewHeight * 0.5f / kotlin.math.tan(Math.toRadians(12.5).toFloat()))
        view.setProjector(projector)

        // The reflection layer goes first among the landscape's children.
        addChildAt(reflection, 0)
        val prov = view.skyPart.getClassicSky()
        val provider = ClassicSky.AltitudeProvider(prov)
        reflection.addReflection(provider)

        // This needs birds from doInit. It must run before updateLifeVisibility, which reads
        // birdsEnabled.
        applyCustomSettings()

        updateLifeVisibility()
    }

    override fun addPreloadTasks(parent: CompositeTask) {
        val t = CompositeTask()
        t.name = "OceanLandscape.preloadTask"
        val context = context
        // The builder defers creating the tasks until the ThreadSwitchTask calls build.
        val mainLoadTask: TaskBuilder = object : TaskBuilder {
            override fun build(): Task2 {
                val main = CompositeTask()
                main.name = "Ocean.main"

                // sounds
                val b = OceanSound.createPackFile()
                val prepareSoundTask = b
                val f1 = this@OceanLandscape
                // When the pack is ready, the sound load starts. The foam listener is installed
                // only if at least one sound loaded. If preparing the pack fails, no sound is set
                // up.
                prepareSoundTask.onFinishCallbackFun = { e: TaskEvent ->
                    if (b.isSuccess) {
                        // success
                        val loadTask = OceanSound.createLoadTask(
                            context, b.dir)
                        loadTask.onFinishCallbackFun = { e: TaskEvent ->
                            if (loadTask.isSuccess) {
                                if (loadTask.sounds.isNotEmpty()) {
                                    f1.waterLayer.setFoamListener(
                                        OceanSound(
                                            context,
                                            loadTask
                                        ).also { it.setEnabled(true) }
                                    )
                                }
                            }
                        }
                        loadTask.start()
                        // Stored so that doDispose can cancel the load.
                        f1.loadTask = loadTask
                    }
                }
                main.add(prepareSoundTask)

                // download resource file
                val c = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 604800000)
                val fileTask = c
                val f = this@OceanLandscape
                fileTask.onFinishCallbackFun = { e: TaskEvent ->
                    val task = e.task as AppdataFileDownloadTask
                    if (task.isSuccess) {
                        // The result file is kept only on success.
                        f.resourceFile = task.resultFile
                    }
                }
                main.add(fileTask)
                return main
            }
        }
        val w = ThreadSwitchTask(App.getThreadController(), (mainLoadTask))
        // When w starts, it is also registered with the landscape through addTask.
        w.onStartSignal.listen {e-> onPreloadFinished(this, w, e)}
        t.add(w)

        // waterLayer
        t.add(WaterLayerLoadTask(waterLayer))
        // The whole composite, sounds, download and water, is wrapped in a 2000 ms timeout.
        parent.add(TimeoutTask(2000, t))
    }

    private fun onPreloadFinished(landscape: OceanLandscape, w: ThreadSwitchTask, it: TaskEvent) {
        landscape.addTask(w)
    }

    override fun takeShot(shotId: String, callback: () -> Unit) {
        // Life is reset before the shot is prepared. The callback then runs synchronously.
        life.reset()
        life.prepareShot()
        callback()
    }

    override fun onDetached() {
        checkNotNull(info).onChange.removeListener(infoListener)
    }

    private fun onInfoChanged(delta: LandscapeInfoDelta) {
        // Settings come first because the visibility check reads birdsEnabled.
        applyCustomSettings()
        updateLifeVisibility()
    }

    override fun onTrackEvent(trackId: String) {
        // Any running life is reset before the track plays.
        life.reset()
        life.playTrack(trackId)
    }

    override fun onContextUpdate() {
        updateLifeVisibility()
    }

    private fun cancelLoadTask() {
        loadTask?.cancel()
    }

    companion object {
        /**
         * Returns false on Android below version 24. On screens whose longer side is at least 1400
         * px, it also returns false when the GPU pixel rate is known and below 3. An unknown GPU
         * spec keeps the result. For example, 1920 by 1080 with a pixel rate of 2.5 gives false,
         * and the same screen with no spec gives true.
         */
        fun isHighQualityAllowed(): Boolean {
            var result = true
            if (DeviceInfo.getOsName() == "Android" && DeviceInfo.getOsVersion() < 24) {
                result = false
            }
            val size = kotlin.math.max(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight())
            if (size >= 1400) {
                val gs = RenderInfo.gpuSpec
                if (gs != null && gs.pixelRate < 3f) return false
            }
            return result
        }
    }
}
