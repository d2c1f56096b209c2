/*
 * Runs a tractor actor in the village arena that rests for a random time and then drives past
 * once. scheduleIdleScript starts a TimerScript. When the timer ends and was not cancelled,
 * tryStartScript either waits again because the horse is busy, or loads the actor and runs a new
 * TractorScript. When that script ends without being cancelled, doScriptFinish schedules the next
 * wait, so the two kinds of script take turns. The skeleton skin is built as a composite that the
 * tractor owns; it is rebuilt on show and whenever personSkin changes, and destroyed on dispose.
 */
package yo.nativeland.village.tractor

import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import rs.lib.mp.spine.CppSpineCompositeSkin
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.nativeland.village.VillageArena

class Tractor(private val villageArena: VillageArena) : ArenaActor(villageArena) {
    private var animationName: String = "default"
    /**
     * Setting a different value rebuilds the whole composite skin at once; setting the same value
     * does nothing.
     */
    var personSkin = "man/blue"
        set(value) {
            if (field == value) return
            field = value
            rebuildSkin()
        }
    /**
     * The setter only refreshes the light attachments when the value actually changes.
     */
    var lightsOn = true
        set(value) {
            if (field == value) return
            field = value
            updateLights()
        }
    /**
     * The composite skin now on the skeleton; setCompositeSkin destroys the old one whenever it is
     * replaced.
     */
    private var compositeSkin: CppSpineCompositeSkin? = null

    init {
        setBoundsAnimation("default")
        name = "tractor"
        skeletonName = "tractor"
        atlasFolder = "tractor"
        setAtlasPages(arrayOf("tractor.skel"))
        flipState = 2
        scale = 0.17f
        turnRate = 1.0f
        walkSpeed = 600.0f
        strafeSpeed = 1f
        rawSpeed = 1f
        backSpeed = 1f
    }

    private val scriptFinishListener = object : ObjectEventListener<Script> {
        override fun onEvent(value: Script) {
            // A cancelled timer must not start a drive, so cancelling the idle wait stops the
            // cycle.
            if (value.isCancelled) return
            tryStartScript()
        }
    }

    private fun tryStartScript() {
        if (this.isDisposed  ||CoreConfig.isTestMode) return

        // While the horse is busy the drive is put off by a whole new idle wait, not retried on
        // the next frame.
        if (villageArena.horse.hasActivity()) {
            scheduleIdleScript()
            return
        }
        loadAsync {
            val tractor = this
            // Picks direction 1 or 2 with even odds before the script starts, and the script's
            // randomize then picks again.
            tractor.direction = if (Random.nextFloat() < 0.5f) 1 else 2
            val script = TractorScript()
            script.actor = tractor
            script.randomize()
            tractor.runScript(script)
        }
    }

    override fun doLoaded() {
        // Tints the shadow with the arena background colour so it matches the ground.
        spineObject.setAttachmentColor("shadow_tractor", arena.getBackgroundColor())
    }

    override fun onAfterShow() {
        rebuildSkin()
    }

    private fun rebuildSkin() {
        val skeleton = spineObject.skeleton

        // The layers go tractor body, then driver, then seasonal dirt; error() throws if any of
        // these skins is missing from the skeleton.
        val newSkin = CppSpineCompositeSkin("current")
        val skinBlue = skeleton.findSkin("tractor/blue") ?: error("Required value was null.")
        newSkin.addSkin(skinBlue)

        val personSkinName = personSkin
        val skin = skeleton.findSkin(personSkinName) ?: error("Required value was null.")
        newSkin.addSkin(skin)



        // Only the season id "winter" gives snowy dirt; every other season uses the summer dirt.
        val dirtSkinName = if (getLandscape().context.momentEvent.getSeasonId() == "winter") {
            "dirt/snow"
        } else {
            "dirt/summer"
        }
        val dirtSkin = skeleton.findSkin(dirtSkinName) ?: error("Required value was null.")
        newSkin.addSkin(dirtSkin)


        skeleton.setSkin(newSkin)

        // Called after setSkin so the previous composite is destroyed only once it is no longer on
        // the skeleton.
        setCompositeSkin(newSkin)
    }

    override fun doDispose() {
        setCompositeSkin(null)
    }

    private fun setCompositeSkin(value: CppSpineCompositeSkin?) {
        // Passing the same skin again must not destroy the skin that is still in use.
        if (compositeSkin == value) return
        compositeSkin?.destroy()
        compositeSkin = value
    }

    fun restartIdleScript() {
        if (isDisposed) return
        scheduleIdleScript()
    }

    override val currentActivityType: String get() {
        return animationName
    }

    fun setAnimationName(value: String) {
        animationName = value
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        scheduleIdleScript()
    }

    private fun scheduleIdleScript() {
        if (isDisposed) return
        // The delay is drawn from 30 to 480 s and divided by the time speed, so a draw of 60000 ms
        // at timeSpeed 2 waits 30000 ms.
        val script = TimerScript((Random.nextLong(IDLE_DELAY_RANGE) / CoreConfig.timeSpeed).toLong())
        script.ticker = getLandscape().renderer.ticker
        script.onFinishSignal.add(scriptFinishListener)
        runScript(script)
    }

    override fun computeBounds(): Rect2 {
        // Measures with lights off and the default animation posed at time 0, then clears track 0
        // so the measuring pose does not stay on screen.
        lightsOn = false
        spineObject.state.setAnimation(0, "default", true)
        updateLights()
        spineObject.update(0f)
        val rect = spineObject.getBounds(0)
        spineObject.state.clearTrack(0)
        spineObject.state.setEmptyAnimations(0f)
        // Spine bounds are in unscaled skeleton units, so each field is multiplied by the actor
        // scale (0.17).
        return Rect2(rect.x * scale, rect.y * scale, rect.width * scale, rect.height * scale)
    }

    /** Ends a run: the tractor stops drawing and animating, and the next run shows it again. */
    fun stop() {
        lightsOn = false
        spineObject.setPlaying(false)
        isVisible = false
        isShown = false
    }

    fun updateLights() {
        for (it in LIGHT_SLOTS) {
            // An empty attachment name hides both light lines when the lights are off.
            spineObject.setAttachment(it, if (lightsOn) "Light_2/light_line" else "")
        }
    }

    companion object {
        private val IDLE_DELAY_RANGE = 30000L..480000L
        private val SKIN_NAMES = arrayOf("default", "lights")
        private val LIGHT_SLOTS = arrayOf("light_line2", "light_line")

        fun getSkinNames(): Array<String> {
            return SKIN_NAMES
        }

        val lightSlotNames
            get() = LIGHT_SLOTS
    }
}
