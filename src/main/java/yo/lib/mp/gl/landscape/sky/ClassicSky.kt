/*
 * Builds the layered sky display and keeps it in step with its SkyModel. Children are added back
 * to front: gradient, stars, moon, sun, a plane layer holding the planes, clouds, the overcast
 * layer, lightening and rainbow. Model deltas from SkyBase reach onModelChanged, which moves the
 * sky to the model centre, resizes and rescales it, and shows the clouds once the model is ready.
 * Touches on the gradient reach onSkySheetMotion only between doStageAdded and doStageRemoved.
 * onValidate stretches each LayoutBox child over the whole sky.
 */
package yo.lib.mp.gl.landscape.sky

import rs.core.event.DeltaEvent
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureHolder
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.sky.clouds.CloudLayerGroup
import yo.lib.mp.gl.landscape.sky.clouds.OvercastLayer
import yo.lib.mp.gl.landscape.sky.lightening.LighteningBox
import yo.lib.mp.gl.landscape.sky.model.SkyModelState
import yo.lib.mp.gl.landscape.sky.planes.PlaneBox
import yo.lib.mp.gl.landscape.sky.planes.PlaneBoxLayer
import yo.lib.mp.gl.landscape.sky.rainbow.RainbowController
import yo.lib.mp.gl.landscape.sky.space.MoonBox
import yo.lib.mp.gl.landscape.sky.space.SunBox
import yo.lib.mp.gl.landscape.sky.star.StarSky

class ClassicSky(landscapeView: LandscapeView, atlasLoadTask: TextureAtlasLoadTask, overcastTextureLoadTask: TextureHolder):
    SkyBase(landscapeView.getContext()) {
    private lateinit var gradient: SkyGradient
    private lateinit var star: StarSky
    private lateinit var spaceBack: MoonBox
    private lateinit var spaceFront: SunBox
    lateinit var planes: PlaneBox
    lateinit var clouds: CloudLayerGroup
    private lateinit var cumulus: OvercastLayer
    lateinit var lightening: LighteningBox
    private lateinit var rainbow: RainbowController

    /**
     * Kotlin runs initializers in declaration order, so these fields must stay above init: they
     * are read there through getAtlasTexture and getOvercastTexture and would still be unset if
     * declared below it.
     */
    private val landscapeView = landscapeView
    private val atlasLoadTask: TextureAtlasLoadTask = atlasLoadTask
    private val overcastTextureLoadTask: TextureHolder = overcastTextureLoadTask

    init {
        name = "ClassicSky"

        gradient = SkyGradient(skyModel)
        addChild(gradient)

        star = StarSky(this)
        addChild(star)

        spaceBack = MoonBox(this)
        addChild(spaceBack)
        spaceBack.isVisible = true

        spaceFront = SunBox(this)
        addChild(spaceFront)
        spaceFront.isVisible = true

        val planeLayer = PlaneBoxLayer(this)
        addChild(planeLayer)

        planes = PlaneBox(this)
        planeLayer.addChild(planes)

        clouds = CloudLayerGroup(this, getAtlasTexture())
        addChild(clouds)
        // Clouds stay hidden until the model is ready. onModelChanged re-syncs this on a ready or
        // full delta.
        clouds.isVisible = skyModel.isReady()

        cumulus = OvercastLayer(this, getOvercastTexture())
        addChild(cumulus)

        lightening = LighteningBox(this)
        addChild(lightening)

        rainbow = RainbowController(this)
        addChild(rainbow)

        // Scale and visibility are first set here and refreshed later by onModelChanged and
        // onActiveChanged.
        scale = skyModel.scale
        isVisible = landscapeView.isSkyVisible()
    }


    /**
     * A reflection item whose offsetY re-reads the model height on every access, so it follows
     * later size changes without being notified.
     */
    class AltitudeProvider(private val sky: ClassicSky): LandscapeReflection.ReflectionItem(sky) {
        private val point = Point2()

        override val offsetY: Float
            get() = sky.skyModel.height

    }


    /**
     * Every event is marked consumed. A release with actionIndex2 at most 1 that is not tracked
     * spawns a star. Such untracked events return before isHandled is set, and every other event
     * is marked handled.
     */
    private fun onSkySheetMotion(e: TouchEvent?) {
        e as TouchEvent
        e.consumed = true
        if (e.actionIndex2 <= 1 && !e.isTracked) {
            if (e.isUp && !e.isTracked) {
                star.starBox.spawnStar()
            }
            return
        }
        e.isHandled = true
    }


    override fun onModelChanged(e: DeltaEvent) {
        val delta = e.delta as SkyModelState
        if (delta.ready || delta.all) {
            x = skyModel.centerX
            y = skyModel.centerY
        }
        if (delta.size || delta.all) {
            // A width of -1 means the size is not known yet. The box is made one unit larger than
            // the model on each axis, so a model width of 800 gives 801.
            if (skyModel.width != -1f) setSize(skyModel.width + 1, skyModel.height + 1)
            scale = skyModel.scale
        }
        if (delta.ready || delta.all) {
            clouds.isVisible = skyModel.isReady()
        }

        // Sky visibility is re-read from the landscape view on every delta, whatever flags the
        // delta carries.
        isVisible = this.landscapeView.isSkyVisible()
    }

    fun getAtlasTexture(): TextFormat = atlasLoadTask.requireAtlasTexture()

    fun getOvercastTexture(): MpTexture = overcastTextureLoadTask.requireTexture()

    fun getRainbow(): RainbowController = rainbow

    override fun doStageAdded() {
        super.doStageAdded()
        // The touch handler is attached only while the sky is on stage and is detached again in
        // doStageRemoved.
        gradient.onMotion.add(::onSkySheetMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        gradient.onMotion.remove(::onSkySheetMotion)
    }

    override fun onActiveChanged(active: Boolean) {
        if (!active) return
        // -1 means the sky width is not known yet
        if (skyModel.width == -1f) return
        // Unlike onModelChanged, reactivation applies the model size exactly, without the extra
        // unit.
        setSize(skyModel.width, skyModel.height)
        scale = skyModel.scale
    }

    override fun onValidate() {
        layoutChildren()
    }


}
