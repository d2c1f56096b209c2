/*
 * Runs a loop of small animations behind a lit house window: a random wait, then one actor, then
 * another wait. startTimer arms a shared TimerScript, and when it finishes chooseAction picks a
 * slider, a person or a cat. Each actor is built once and reused, and reports its end through
 * actionEndListener, which restarts the timer. currentAction holds the script last started, or
 * null after onHide, and onShow, onHide and onValidatedChanged use it to start, cancel or re-flag
 * the loop. Sizes and speeds scale with 225 divided by the house distance and with the view's
 * pixel ratio, and a holiday check swaps people for skeleton sprites.
 */
package yo.nativeland.shared.town.house.window

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.lib.mp.gl.landscape.parts.house.WindowOverlay

class WindowActors(window: NightWindowPart) : WindowOverlay(window) {
    /**
     * Created lazily by the first startTimer and dropped by onHide, so after the next show a new
     * timer with a fresh listener is built.
     */
    private var timerAction: TimerScript? = null
    private var currentAction: Script? = null

    /**
     * Each actor is created on first use and reused for every later run; its finish listener is
     * added only at creation, so it is never registered twice.
     */
    private var slider: WindowSlider? = null
    private var person: WindowPerson? = null
    private var cat: WindowCat? = null

    private val sliderAction = Runnable { startSlider() }
    private val personAction = Runnable { startPerson() }
    private val catAction = Runnable { startCat() }

    init {
        window.overlay = this
        revalidateOnShow = false
    }

    // Fires when the wait timer ends: picks the next actor
    private val timerEndListener = object : ObjectEventListener<Script> {
        override fun onEvent(value: Script) {
            // Cancelled runs are ignored, so the cancel in onHide does not chain into a new actor.
            if (value.isCancelled) return
            chooseAction()
        }
    }

    // Fires when an actor ends: starts waiting again
    private val actionEndListener = object : ObjectEventListener<Script> {
        override fun onEvent(value: Script) {
            // Same guard: a cancelled actor does not restart the wait.
            if (value.isCancelled) return
            startTimer()
        }
    }

    private fun playSound(clockIn: Boolean) {
        // Nothing plays when no action has started or the context has no sound handle.
        val action = currentAction ?: return
        val view = window.house.view
        val soundHandle = view.context.soundHandle ?: return

        // Only a click while the person or cat is current yields a sound; clockIn true, or the
        // timer or slider being current, gives none. The person's choice comes from its sprites
        // list, which WindowPerson fills with man or woman sound names in doStart.
        val s = when {
            clockIn -> null
            action === person -> RandomUtils.randomRequiredElement(person?.sprites ?: error("Required value was null."))
            action === cat -> RandomUtils.randomRequiredElement(WindowCat.sprites)
            else -> null
        }

        if (s != null) {
            // The overlay origin goes to global coordinates and back into the view container, and
            // its x is mapped across the view width; x 0 gives -1, half the width gives 0, the
            // full width gives 1.
            val point = localToGlobal(Point2(0f, 0f))
            val x = view.container.globalToLocal(point).data[0]
            val v = x / view.width * 2 - 1
            soundHandle.play("core/" + s, 1f, v, 0)
        }
    }

    private fun startCat() {
        val part = window.house
        val timeMachine = window.house.context.renderer.ticker
        // For example, a house at distance 450 gives 0.5.
        val windowScale = 225f / part.distance

        // The cat is built once; later calls only reconfigure it.
        var cat = this.cat
        if (cat == null) {
            cat = WindowCat(this)
            cat.ticker = timeMachine
            cat.onFinishSignal.addListener(actionEndListener)
            this.cat = cat
        }
        // The play flag follows isActive() at start; onValidatedChanged later sets it to the new
        // validation value.
        cat.play = isActive()
        // A fresh CatShadow object is created for every run, scaled by distance and mirrored half
        // the time.
        val shadow = part.createDob("CatShadow").apply {
            scaleX = windowScale
            scaleY = windowScale
            if (Random.nextDouble() > 0.5) { scaleX = -scaleX }
        }
        cat.movieClip = shadow
        cat.left = 0f
        cat.right = width
        // hiddenY sits a full shadow height below the window bottom and shownY at the bottom edge;
        // a 30-high shadow in a 40-high window moves between 70 and 40.
        val hy = height + DisplayUtils.getHeight(shadow)
        cat.hiddenY = hy
        cat.shownY = height
        this.currentAction = cat
        cat.start()
    }

    private fun startPerson() {
        val part = window.house
        val scheme = part.view.pixelRatio
        val windowScale = 225f / part.distance
        val timeMachine = window.house.context.renderer.ticker
        var person = this.person
        if (person == null) {
            person = WindowPerson(this)
            this.person = person
            person.ticker = timeMachine
            person.onFinishSignal.addListener(actionEndListener)
        }
        person.play = isActive()

        val sprites = frontSprites
        var sprite = sprites[(Random.nextDouble() * sprites.size.toFloat()).toInt()]
        // Any sprite name starting with Woman gives type 2 and the rest type 1; WindowPerson picks
        // man sounds only for type 1.
        person.personType = if (sprite.indexOf("Woman") == 0) 2 else 1
        // personScale starts at distance scale times pixel ratio, and windows shorter than 24 such
        // units add the shortfall; for scale 0.5 and ratio 2 the limit is 24, so a 20-high window
        // gives 1 + 4 = 5.
        var personScale = windowScale * scheme
        val height = height
        val minHeight = 24 * windowScale * scheme
        if (height < minHeight) {
            personScale += minHeight - height
        }

        val context = window.house.context
        person.flipped = false
        // Holiday 1 in a validated context replaces the figure with the skeleton sprite and
        // mirrors it half the time; otherwise flipped stays false from the line above.
        if (context.momentEvent.isHoliday(1) && context.isValidated) {
            val skeletonSprites = skeletonSprites
            sprite = skeletonSprites[(skeletonSprites.size * Random.nextDouble()).toInt()]
            if (Random.nextDouble() < 0.5) person.flipped = true
        }
        val mc = part.createDob(sprite)
        // Only the distance factor goes to the person, which applies it together with its own 0.75
        // to 1 growth.
        person.scale = windowScale
        person.movieClip = mc
        person.leftBound = 0f
        person.rightBound = width
        // baseY and startY both sit personScale below the window bottom.
        person.baseY = height + personScale
        person.startY = person.baseY
        this.currentAction = person
        person.start()
    }

    private fun startTimer() {
        val part = window.house
        val context = part.context
        var timerAction = this.timerAction

        // Built once per show with a 1000 ms placeholder; each call below overwrites the delay.
        if (timerAction == null) {
            val timeMachine = window.house.context.renderer.ticker
            timerAction = TimerScript(1000L)
            timerAction.ticker = timeMachine
            timerAction.onFinishSignal.addListener(timerEndListener)
            this.timerAction = timerAction
        }

        timerAction.play = isActive()
        // set wait interval
        var wait = RandomUtils.randomFloatIn(timerRange)
        if (context.momentEvent.isHoliday(1) && context.isValidated) {
            wait = RandomUtils.randomFloatIn(timerRangeNoMotion)
        }
        timerAction.delay = wait.toLong()
        // Setting currentAction before start keeps onHide and onValidatedChanged pointed at the
        // timer during the wait.
        currentAction = timerAction
        timerAction.start()
    }

    private fun chooseAction() {
        // v below 0.8 picks the slider, 0.8 up to 0.9 the person and the rest the cat, so 80, 10
        // and 10 percent; v 0.85 starts a person.
        val v = Random.nextDouble()
        when {
            v < 0.8 -> sliderAction
            v < 0.9 -> personAction
            else -> catAction
        }.run()
    }

    private fun startSlider() {
        val part = window.house
        val scheme = part.view.pixelRatio
        val windowScale = 225f / part.distance
        val timeMachine = part.context.renderer.ticker
        var slider = this.slider

        if (slider == null) {
            slider = WindowSlider(this)
            this.slider = slider
            slider.ticker = timeMachine
            slider.onFinishSignal.addListener(actionEndListener)
        }
        slider.play = isActive()
        // The offset below the window bottom grows by any shortfall under 24 scaled units; for
        // scale 0.5 and ratio 2, a 20-high window gives 2 + 4 = 6.
        var offset = 2 * windowScale * scheme
        val height = height
        val minHeight = 24 * windowScale * scheme
        if (height < minHeight) {
            offset += minHeight - height
        }

        var sprite = profileSprites[(Random.nextDouble() * profileSprites.size.toFloat()).toInt()]
        var flip = false

        val context = part.view.context
        // On holiday 1 a skeleton replaces the profile, is raised by up to 10 scaled units and is
        // mirrored half the time.
        if (context.momentEvent.isHoliday(1) && context.isValidated) {
            sprite = skeletonSprites[(skeletonSprites.size * Random.nextDouble()).toInt()]
            offset = (offset - 10 * windowScale * Random.nextDouble() * scheme).toFloat()
            if (Random.nextDouble() < 0.5) flip = true
        }
        val mc = part.createDob(sprite)
        mc.name = sprite
        mc.scaleX = windowScale
        mc.scaleY = windowScale
        if (flip) mc.scaleX = -mc.scaleX

        mc.y = height + offset

        slider.movieClip = mc
        // coordinates and speed are related to display scale

        slider.speed = RandomUtils.randomBetween(10f, 10f) * scheme
        // About one run in twenty moves four times faster.
        if (Random.nextDouble() < 0.05) slider.speed = RandomUtils.randomBetween(40f, 40f) * scheme

        slider.startX = 0f
        slider.endX = width

        // Half the runs go right to left: the sprite is mirrored and the speed negated, which
        // makes WindowSlider start at its right end.
        if (Random.nextDouble() > 0.5) {
            mc.scaleX = -mc.scaleX
            slider.speed = -slider.speed
        }

        // For ratio 2 at distance 450 the final speed is 10 × 2 × 0.5 = 10 units per second.
        slider.speed *= windowScale

        currentAction = slider
        slider.start()
    }

    override fun onShow() {
        // Starts the loop only when active and nothing is current, so repeated shows do not start
        // a second timer.
        if (isActive() && currentAction == null) {
            startTimer()
        }
    }

    override fun onHide() {
        // The timer loses its listener and is dropped; actors keep theirs, and the running script
        // is cancelled so the isCancelled guards stop any chaining.
        timerAction?.let {
            it.onFinishSignal.removeListener(timerEndListener)
            timerAction = null
        }
        currentAction?.let {
            if (it.isRunning) it.cancel()
            // Clearing it lets onShow or onValidatedChanged start the loop again.
            currentAction = null
        }
    }

    override fun handleClick(clockIn: Boolean): Boolean {
        playSound(clockIn)
        // Always returns false after trying to play a sound.
        return false
    }

    override fun onValidatedChanged(v: Boolean) {
        // Becoming valid with nothing current starts the loop; the current script's play flag is
        // then set to the new value.
        if (v && currentAction == null) startTimer()
        currentAction?.play = v
    }

    companion object {
        val timerRange = FloatRange(500f, 40000f)
        val timerRangeNoMotion = FloatRange(500f, 0f)

        /**
         * Profile sprites serve the slider and front sprites the person; a Woman prefix decides
         * the person's sound set.
         */
        val profileSprites = arrayOf("ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile")
        val frontSprites = arrayOf("ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront")
        val skeletonSprites = arrayOf("Skeleton")
    }
}
