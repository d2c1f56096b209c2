/*
 * A UFO actor for the village arena that keeps an idle cycle going. playRandomScript runs a
 * TimerScript for a random 2 to 10 minutes divided by the time speed; when it ends uncancelled,
 * scriptListener calls scheduleNextScript, which either waits again or loads the skeleton and runs
 * UfoFlyThrough or AlienVisit with equal weight. doScriptFinish starts a new timer after a
 * finished, uncancelled script. Height is set by moving a "height" bone after each spine update,
 * and colors come from the landscape context.
 */
package yo.nativeland.village.ufo

import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.random.WeightedRandom
import rs.core.util.StringUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.script.TimerScript
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineBone
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageArena

class Ufo (arena: VillageArena): ArenaActor(arena) {
    private val scriptListener = object: ObjectEventListener<Script> {
        override fun onEvent(value: Script) {
            // A cancelled timer does not start the next cycle.
            if (value.isCancelled) return
            scheduleNextScript()
        }
    }

    init {
        setBoundsAnimation(flyAnimations[0])
        setDefaultSkin("red")
        name = "ufo"
        skeletonName = "ufo"
        atlasFolder = "ufo"
        setAtlasPages(arrayOf("ufo.skel"))
        flipState = 2
        scale = 0.8f
        // With scale 0.8 this puts worldY at -88.
        worldY = -110f * scale
    }

    fun updateHeight(height: Float) {
        val b = checkNotNull(spineObject.skeleton.findBone("height"))
        // Maps a world height to the bone's y; for example, height 1000 gives 1000 / -1150 * 1009,
        // about -877.4.
        val swy = height / -1150f * 1009f
        // Set in onPostUpdate so the animation's own pose does not override the bone; the bone's
        // world x is kept.
        spineObject.onPostUpdate.add {updateHeightBone(b, swy)}
    }

    private fun updateHeightBone(b: SpineBone, swy: Float) {
        spineObject.setBonePosition("height", Point2(b.worldX, swy))
    }

    fun getAnimationName(track: Int, name: String): String {
        // Track 3 is used by AbductionActivity and 4 by ReleaseActivity; the name is "abduction/",
        // the formatted direction, "/", then name.
        require(track in 3..4)
        return "abduction/" + AngleUtil.formatDirection(track) + "/" + name
    }
    fun getLatitudeScale(): Float {
        val elevation = getLandscape().context.weatherMoment.sunMoonState.sunPosition.elevation
        // Returns 1 for a sun elevation in (-6, 1], such as 0, and 0.1 otherwise, such as 10.
        return if (elevation <= 1.0 && elevation > -6.0) 1f else 0.1f
    }

    override fun doLoaded() {
        playAnimation(0, flyAnimations[0])
        spineObject.skeleton.setSkin("red")
        bounds.height += 10f
    }

    override fun onAfterShow() {

    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        playRandomScript()
    }

    override fun doDispose() {

    }

    fun replayScript() {
        if (isDisposed) return
        playRandomScript()
    }

    private fun playRandomScript() {
        if (isDisposed) return
        // For example, a draw of 300000 ms with a time speed of 2 waits 150000 ms.
        val ms = (Random.nextLong(delayRange) / CoreConfig.timeSpeed()).toLong()
        val p = TimerScript(ms)
        // Ties the timer to the landscape renderer's ticker.
        p.ticker = getLandscape().renderer.ticker
        p.onFinishSignal.addListener(scriptListener)
        runScript(p)
    }

    private fun scheduleNextScript() {
        // When the landscape is not dark, 99% of cycles just wait again and 1% start an action.
        // A dark landscape always starts an action.
        if(!isLandscapeDark() && !(Random.nextFloat() < 0.01f)){
            playRandomScript()
        } else {
            // The skeleton is loaded before an action script is built.
            loadAsync{playRandomAction(it)}
        }
    }

    private fun playRandomAction(it: SkeletonActor) {
        val options = arrayOf<Pair<Float, () -> Script>>(
            0.5f to {createFirstScript()},
            0.5f to {createSecondScript()}
        )

        // The chosen entry is a factory, so a new script is made on each call.
        @Suppress("UNCHECKED_CAST")
        runScript((WeightedRandom(*options).next() as () -> Script)())
    }

    private fun createFirstScript(): UfoFlyThrough {
        return UfoFlyThrough()
    }

    private fun createSecondScript(): AlienVisit {
        return AlienVisit()
    }

    override fun updateColorTransform() {
        // Depth as a fraction of the landscape height, such as worldZ 500 in a height of 1000
        // giving 0.5.
        val z = worldZ / landscapeView.height
        val ct = spineObject.requestColorTransform()
        context.findColorTransform(ct, z, "light")
        spineObject.setColorTransform(ct)
        spineObject.applyColorTransform()
        for (slot in lightSlotNames) {
            val ect = ColorUtil.createColorTransform()
            context.findColorTransform(ect, z)
            // The light slots take a transform found without the "light" key, unlike the body.
            spineObject.setSlotColorTransform(slot, ect, true)
        }
    }

    companion object {
        val flyAnimations = StringUtil.createSequence("fly/default_", 2, 1)
        /**
         * 2 to 10 minutes in milliseconds.
         */
        private val delayRange = 120000L..600000L
        private val lightSlotNames = arrayOf<String>("cap1", "body_bg", "body_f")
        val heightScale = 1000f
    }
}
