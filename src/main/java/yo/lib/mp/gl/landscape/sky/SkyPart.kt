/*
 * Landscape part whose content is a single ClassicSky that is created lazily. getClassicSky builds
 * the sky on first use from the landscape view and the scene controller's sky atlas and overcast
 * texture tasks, then caches it. The other methods go through getClassicSky, so most of them can
 * trigger creation. doInit leaves the sky paused, doAttach copies the part's play state, and
 * doPlay forwards later changes. doSpecialEvent returns true for its two known commands and false
 * otherwise.
 */
package yo.lib.mp.gl.landscape.sky

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.LandscapePart

class SkyPart(
    name: String = "sky",
    alias: String? = null
) : LandscapePart(name, alias) {
    private var classicSky: ClassicSky? = null

    override fun getContent(): DisplayObject = getClassicSky()

    override fun doPlay(play: Boolean) {
        getClassicSky().isPlay = play
    }

    override fun doDetach() {
    }

    override fun doSpecialEvent(command: String): Boolean {
        if (command == "amelie") {
            val clouds = getClassicSky().clouds
            val layer = clouds.cumulusLayer
            // "amelie" starts the cumulus wind only when both the layer and its wind exist, but it
            // reports true either way.
            if (layer != null) {
                val wind = layer.wind
                if (wind != null) {
                    wind.start()
                }
            }
            return true
        } else if (command == "debugSpawnPlane") {
            getClassicSky().planes.spawnPlaneNow()
            return true
        }
        return false
    }

    override fun doInit() {
        super.doInit()
        getClassicSky().isPlay = false
    }

    fun getClassicSky(): ClassicSky {
        var classicSky = classicSky
        if (classicSky == null) {
            classicSky = ClassicSky(
                getLandscapeView(),
                YoStage.instance.sceneController.skyAtlasTask,
                YoStage.instance.sceneController.overcastTextureTask
            )
            this.classicSky = classicSky
        }
        return classicSky
    }

    override fun onDispose() {
        // The backing field is checked first, so disposal never creates a sky just to dispose it.
        if (classicSky != null) {
            getClassicSky().dispose()
        }
        super.onDispose()
    }

    override fun doAttach() {
        getClassicSky().isPlay = isPlay()
        // The distance is updated only once one has been set; NaN means none.
        if (!getDistance().isNaN()) {
            updateDistance()
        }
    }
}
