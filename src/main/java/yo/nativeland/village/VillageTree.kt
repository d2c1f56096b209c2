/*
 * Builds a Spine-animated tree actor for the arena, where init names its skeleton, atlas page and
 * texture. attach adds it to the arena container, registers frame-keyed sound events, picks the
 * skin from the current season id and starts looping idle animations on two tracks. It then puts
 * the tree at walk path node 8 and makes it visible. detach only removes it from the container,
 * and the Spine object is released in doDispose.
 */
package yo.nativeland.village

import rs.core.FloatRange
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaLandscape

class VillageTree(arena: ArenaLandscape) : ArenaActor(arena) {

    init {
        name = "tree"
        setBoundsAnimation("idle")
        skeletonName = "grandpa"
        atlasFolder = "grandpa"
        setAtlasPages(arrayOf(
            "tree.skel"
        ))
        setTexturePath("tree")
    }

    fun attach() {
        arena.container.addChild(this)
        val data = spineObject.stateData
        // Each addEvent ties a "snd" event to an animation at a frame. The two mega animations get
        // six entries each, at 70, 80, 90, 100, 112 and 117 versus 69, 79, 89, 99, 111 and 116, so
        // one play of either fires the event six times.
        data.addEvent("kick_tree", 57, "snd")
        data.addEvent("shake_apple_tree", 63, "snd")
        data.addEvent("shake_apple_tree_mega", 70, "snd")
        data.addEvent("shake_apple_tree_mega", 80, "snd")
        data.addEvent("shake_apple_tree_mega", 90, "snd")
        data.addEvent("shake_apple_tree_mega", 100, "snd")
        data.addEvent("shake_apple_tree_mega", 112, "snd")
        data.addEvent("shake_apple_tree_mega", 117, "snd")

        data.addEvent("shake_apple_tree_mega2", 69, "snd")
        data.addEvent("shake_apple_tree_mega2", 79, "snd")
        data.addEvent("shake_apple_tree_mega2", 89, "snd")
        data.addEvent("shake_apple_tree_mega2", 99, "snd")
        data.addEvent("shake_apple_tree_mega2", 111, "snd")
        data.addEvent("shake_apple_tree_mega2", 116, "snd")

        this.scale = 0.78124994f
        // The season id doubles as the skin name passed to setSkin below and decides whether the
        // swing shows.
        val s = getLandscape().context.momentEvent.getSeasonId()
        spineObject.setDefaultMix(0.25f)

        spineObject.isPlaying = true

        spineObject.skeleton.setSkin(s)
        // Resetting to the setup pose after the skin change makes the new skin's attachments take
        // effect at once.
        spineObject.skeleton.setToSetupPose()

        spineObject.setAttachmentColor("tree_shadow", arena.getBackgroundColor())


        spineObject.state.setAnimation(0, "idle", true)

        // The storm loop runs on track 1 above idle on track 0, but with alpha 0 it has no visible
        // effect while that alpha stays at zero.
        val end = spineObject.state.setAnimation(1, "idle_storm", true)
        end.setAlpha(0f)

        this.worldPositionXZ = arena.getWalkPath().getNode(8).position

        this.isVisible = true

        // the swing is hidden in winter
        this.setSwinging(s != "winter")

        // A zero-time update applies the skin, attachments and animation poses set above without
        // advancing any animation.
        this.spineObject.update(0f)
    }

    fun detach() {
        arena.container.removeChild(this)
    }

    private var swinging = true;

    fun setSwinging(swinging: Boolean) {
        this.swinging = swinging
        this.spineObject.setAttachment("swing", if(swinging) "swing" else "")
        this.spineObject.setAttachment("swing2", if(swinging) "swing1" else "")
    }

    override fun doDispose() {
        spineObject.dispose()
    }

    companion object {
        /**
         * Evaluates to 59f, two frames after the frame 57 used for the kick_tree sound event.
         */
        val kickFrame = 57+2f
        val defaultPosition = FloatRange(-700f, -400f)

        /** The wind layer's shift from the tree's node, in skeleton units: the layers share the node. */
        val offset = 0f
    }

}
