/*
 * Sets up a cow actor on the cattle base: skeleton, atlas, skin, scale, strafe speed and the head
 * tracks used while grazing. Once the skeleton loads, doLoaded sets the black skin and the shadow
 * colour, adds the sound events for the moo animations, and scales the walk leg points by the
 * projected scale. startWander and startIdle load the cow asynchronously and then run a wander
 * script or a graze script. While the cow is on stage, a tap handler cycles its skin colour.
 */
package yo.nativeland.village.cow

import rs.core.util.ArrayUtil
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.EmptyCommand
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.cattle.Cattle

class Cow(arena: ArenaLandscape) : Cattle(arena) {
    init {
        name = "cow"
        skeletonName = "cow"
        atlasFolder = "cow"
        setAtlasPages(arrayOf("cow.skel"))
        setBoundsAnimation("walk/default")
        setDefaultSkin("black")
        flipState = 2
        scale = 0.124999985f
        pinned = true
        strafeSpeed = 60f
        headActivity.animGrazeHeadEat = grazeHeadTracks
        headActivity.animGrazeHeadEatUp = grazeUpTracks
    }

    override fun createPoseCommand(pose: AnimalPose): Command {
        return EmptyCommand()
    }

    /**
     * Only a running ArenaScript can accept the request, and only when its findActivity returns
     * ACCEPT; a null script or any other kind of script rejects it.
     */
    override fun acceptsActivity(request: String): Boolean {
        val script = script
        if (script is ArenaScript) {
            return script.findActivity(request) == ArenaResult.ACCEPT
        }
        return false
    }

    override fun doLoaded() {
        spineObject.skeleton.setSkin("black")
        spineObject.setAttachmentColor("shadow", arena.getBackgroundColor())
        val stateData = spineObject.stateData
        // Each moo animation gets an "snd" event; MooCommand's listener turns these events into a
        // moo sound.
        stateData.addEvent("idle/moo_1", 25, "snd")
        stateData.addEvent("idle/moo_2_big", 60, "snd")
        val pair = defaultWalkState
        pair.reversed = true
        // The leg points are multiplied by getProjectedScale, so the walk matches the cow's drawn
        // size.
        pair.startPoint = LegPair((79.8f * getProjectedScale()), 153 * getProjectedScale())
        pair.endPoint = LegPair(185 * getProjectedScale())
    }

    override fun onAfterShow() {
        setHeadLowered(false)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap handler is added here and removed in doStageRemoved, so taps take effect only
        // while the cow is on stage.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    private var colorIndex = 0

    fun startWander() {
        // After loading, a wander script runs with onWanderFinished already queued by
        // scheduleReturn.
        loadAsync(::runWanderScript)
    }

    fun startIdle() {
        loadAsync(::runIdleScript)
    }

    override val trackNames2: Array<String>
        get() = tailTracks

    // Each tap switches the cow to the next skin colour
    private fun onTap(e: TouchEvent) {
        // colorIndex is incremented before the modulo, so the first tap picks index 1 "brown", the
        // second "red", and the third wraps to 3 % 3 = 0 "black".
        setSkin(colors[++colorIndex % colors.size])
    }

    private fun runWanderScript(skeleton: SkeletonActor) {
        val script = CowWanderScript()
        script.scheduleReturn()
        runScript(script)
    }

    private fun runIdleScript(skeleton: SkeletonActor) {
        runScript(CowGrazeScript())
    }

    companion object {
        private val colors = arrayOf("black", "brown", "red")

        val mooSounds = arrayOf("moo-01", "moo-03", "moo-04")
        val moo02Sound = "moo-02"

        private val tailTracks = ArrayUtil.createNumberedNames("tracks/tail_", 8, 1)
        val grazeHeadTracks = ArrayUtil.createNumberedNames("graze/tracks/head/eat_", 4, 1)
        private val grazeUpTracks = ArrayUtil.createNumberedNames("graze/tracks/head/eat_up_", 5, 1)
    }
}
