/*
 * Drives the chicks-in-nest actor, which draws chicks.skel from the shared storks atlas at quarter
 * scale. start() loads it asynchronously, then shows it, runs a StorkNestScript and subscribes to
 * location changes, so the nest skin follows the current region.
 */
package yo.nativeland.village.stork

import rs.lib.mp.math.Vec3
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.context.LocationRegionTracker

class ChicksStork(private val host: StorksPart) : ArenaActor(host.village) {

    init {
        name = "chicks"
        isInteractive = false
        atlasFolder = "storks"
        skeletonName = "storks"
        setAtlasPages(arrayOf("chicks.skel"))
        flipState = 2
        scale = 0.25f

    }

    protected override fun doLoaded() {
        spineObject.stateData.addEvent("feed", 30, "feed_start")
    }

    override fun onAfterShow() {
        // The nest is moved back to the same fixed coordinates every time it is shown.
        worldPosition = nestPosition
        updateSkin()
    }

    override fun doDispose() {
        super.doDispose()
        if (isVisible) {
            getLandscape().context.locationTracker.locationEvent.unsubscribe(this::onCultureChange)
        }
    }

    private fun onCultureChange(controller: LocationRegionTracker) {
        updateSkin()
    }

    private fun updateSkin() {
        val region = getLandscape().context.locationTracker.region
        // CIS and RUSSIA both select nest_2 and WEST selects nest_1; being a when expression, it
        // must cover every Region.
        val skin = when (region) {
            LocationRegionTracker.Region.CIS, LocationRegionTracker.Region.RUSSIA -> "nest_2"
            LocationRegionTracker.Region.WEST -> "nest_1"
        }
        spineObject.skeleton.setSkin(skin)
    }

    fun start() {
        loadAsync {
            this@ChicksStork.showActor()
            this@ChicksStork.runScript(StorkNestScript(host))
            // The subscription is made only after loading completes, so updateSkin never runs
            // before the skeleton exists.
            getLandscape().context.locationTracker.locationEvent.subscribe(this::onCultureChange)
        }
    }

    companion object {
        val nestPosition = Vec3(-20f, -350f, 1218f)
    }
}
