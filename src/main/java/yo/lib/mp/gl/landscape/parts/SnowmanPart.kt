/*
 * Shows a winter snowman sprite that gains parts through December and blinks while awake.
 * buildSprite creates a sleep monitor with a "sleep" entry at 20 and a "wake" entry at 9, plus
 * both eye track players, and hooks the timer, sleep and context-monitor listeners;
 * onSpriteRemoved unhooks them again. Each timer tick plays both eyes' blink and reschedules the
 * timer with a random delay, while the sleep state freezes the eyes and stops the timer.
 * buildSprite must run before refreshAll, updateEyes or updateTimer, since they read the lateinit
 * sleepMonitor.
 */
package yo.lib.mp.gl.landscape.parts

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.time.CalendarUtil
import rs.core.time.CalendarWrapper
import rs.core.time.RsTimer
import rs.core.time.TimeOfDayEntry
import rs.core.time.TimeOfDayMonitor
import rs.core.time.TimeUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.TrackPlayer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.AsyncSpritePart

class SnowmanPart : AsyncSpritePart {
    /**
     * Its delay is replaced by scheduleBlink after every tick.
     */
    private val timer = RsTimer(1000L, 1)
    private val timerListener = TimerEventListener()
    private var leftEyeBlink: TrackPlayer? = null
    private var rightEyeBlink: TrackPlayer? = null
    private lateinit var sleepMonitor: TimeOfDayMonitor
    private val sleepListener = SleepEventListener()
    private val seasonListener = SeasonEventListener()

    constructor(landscapeId: String?, boxId: String? = null) : super("landscape/share/snowman", landscapeId, boxId) {
        distance = 20f
    }

    /**
     * The timer runs only while the part is visible, the sprite exists and the sleep monitor is
     * not in "sleep"; in every other case it is stopped.
     */
    private fun updateTimer() {
        if (spriteTree == null) {
            return
        }

        val isSleep = sleepMonitor.stateName == "sleep"

        if (isVisible && spriteTree != null && !isSleep) {
            timer.start()
        } else {
            timer.stop()
        }
    }

    private fun scheduleBlink() {
        // The random delay lies between 1.5 and 4 seconds. Cancel followed by start restarts the
        // countdown with the new delay.
        val interval = RandomUtils.randomFloat(1500f, 4000f).toLong()
        timer.setDelay(interval)
        timer.cancel()
        timer.start()
    }

    /**
     * This returns early before the sprite exists, so the helpers below can rely on spriteTree.
     */
    private fun refreshAll() {
        if (spriteTree == null) {
            return
        }

        updateVisibleParts()
        updateSnow()
        updateTimer()
    }

    private fun updateEyes() {
        val isSleep = sleepMonitor.stateName == "sleep"
        val eye0 = leftEyeBlink
        val eye1 = rightEyeBlink
        if (eye0 != null && eye1 != null) {
            // Asleep: both eyes are held on frame 11 without playing and the blink timer stops.
            // Awake: both eyes rewind and the timer starts if it is idle.
            if (isSleep) {
                val eye0MovieClip = eye0.clip
                eye0MovieClip.gotoFrame(11)
                eye0.setPlay(false)
                val eye1MovieClip = eye1.clip
                eye1MovieClip.gotoFrame(11)
                eye1.setPlay(false)
                timer.stop()
            } else {
                eye0.rewind()
                eye1.rewind()
                if (!timer.isRunning()) {
                    timer.start()
                }
            }
        } else {
            // Without both track players no blink can play, so the timer is stopped.
            timer.stop()
        }
    }

    private fun updateVisibleParts() {
        val time = context.time.localTimeMs
        // Outside December the count stays 7, so every part shows. In December it is one plus the
        // day difference between the scene time and six days before the 24th, and it is then
        // clamped to 1..7.
        var numWeeksFromBirthday = if (TimeUtil.getMonth(time) + 1 == 12) {
            var c = CalendarWrapper(CalendarUtil.createCalendar())
            c.clear()
            // Seeding from the scene's time keeps the 24th in the same year as the scene.
            c.setTimeMs(time)
            // Calendar field numbering: month (2) = December (11), day of month (5) = 24
            c.setField(2, 11)
            c.setField(5, 24)
            // In debug the date is set on a fresh calendar instead of the one seeded from the
            // scene's time.
            if (DEBUG || CoreConfig.isDebug) {
                c = CalendarWrapper(CalendarUtil.createCalendar())
                c.setField(2, 11)
                c.setField(5, 24)
            }
            val birthdayToday = c.timeMs

            (1 + TimeUtil.deltaDays(time, birthdayToday - 6 * 24 * 3600 * 1000L)).toInt()
        } else {
            7
        }
        // Each higher value reveals more parts. For example, 3 shows button2, the head and
        // button1; 5 adds the eyes, smile and hands; 7 adds the hat. DEBUG forces 7.
        numWeeksFromBirthday = minOf(7, maxOf(1, if (DEBUG) 7 else numWeeksFromBirthday))

        val parent = checkNotNull(spriteTree)
        val head = parent.getChildByName("head") as DisplayObjectContainer
        parent.getChildByName("button2").isVisible = numWeeksFromBirthday >= 2
        head.isVisible = numWeeksFromBirthday >= 3
        parent.getChildByName("button1").isVisible = numWeeksFromBirthday >= 3
        parent.getChildByName("button3").isVisible = numWeeksFromBirthday >= 4
        head.getChildByName("leftEye").isVisible = numWeeksFromBirthday >= 5
        head.getChildByName("rightEye").isVisible = numWeeksFromBirthday >= 5
        head.getChildByName("smile").isVisible = numWeeksFromBirthday >= 5
        parent.getChildByName("leftHand").isVisible = numWeeksFromBirthday >= 5
        parent.getChildByName("rightHand").isVisible = numWeeksFromBirthday >= 5
        head.getChildByName("nose").isVisible = numWeeksFromBirthday >= 6
        parent.getChildByName("hat").isVisible = numWeeksFromBirthday >= 7
        updateEyes()
    }

    private fun updateSnow() {
        val parent = spriteTree ?: return
        // The snow child is lit using this part's distance of 20.
        updateChildLight(parent, distance, "snow")
    }

    override fun onDispose() {
        // The guard covers disposal before buildSprite ever ran.
        if (this::sleepMonitor.isInitialized) {
            sleepMonitor.dispose()
        }
        leftEyeBlink?.setPlay(false)
        leftEyeBlink = null

        rightEyeBlink?.setPlay(false)
        rightEyeBlink = null

        super.onDispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        // A day change can alter the winter check in isReady and the December count, so
        // updateSpriteState runs. A light-only change just relights the snow.
        if (delta.allChanged || delta.dayChanged) {
            updateSpriteState()
            updateSnow()
        } else if (spriteTree != null && delta.lightChanged) {
            updateSnow()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        updateTimer()
    }

    override fun onSpriteCreated() {
        refreshAll()
    }

    override fun onSpriteRemoved() {
        // This undoes each listener that buildSprite added. It assumes sleepMonitor was already
        // set by buildSprite.
        timer.tickEvent.removeListener(timerListener)
        timer.stop()

        sleepMonitor.onStateChange.removeListener(sleepListener)

        context.monitor.onChange.removeListener(seasonListener)
    }

    override fun buildSprite(spriteTree: SpriteTree): DisplayObjectContainer {
        val landscape = spriteTree.findDisplayObject("Snowman") as DisplayObjectContainer

        val sleepMonitor = TimeOfDayMonitor(context.time)
        val wake = TimeOfDayEntry(9f, "wake")
        val sleep = TimeOfDayEntry(20f, "sleep")
        val sleepSchedule = ArrayList<TimeOfDayEntry>()
        sleepSchedule.add(sleep)
        sleepSchedule.add(wake)
        sleepMonitor.setSchedule(sleepSchedule)
        // A rebuild disposes the previous monitor before replacing it, so only the newest monitor
        // stays live.
        if (this::sleepMonitor.isInitialized) {
            this.sleepMonitor.dispose()
        }
        this.sleepMonitor = sleepMonitor
        context.monitor.onChange.addListener(seasonListener)

        landscape.scaleX = spriteScale
        landscape.scaleY = spriteScale

        timer.tickEvent.addListener(timerListener)

        sleepMonitor.onStateChange.addListener(sleepListener)

        val head = landscape.getChildByName("head") as DisplayObjectContainer
        val leftEye = head.getChildByName("leftEye") as FrameSequenceTexture
        val rightEye = head.getChildByName("rightEye") as FrameSequenceTexture
        // With animationScale 1, fps is 30 and each frame lasts 1000 / 30 = 33 ms. A larger scale
        // lowers fps and slows the blink.
        val fps = (30 / CoreConfig.animationScale).toInt()
        val leftEyeBlink = TrackPlayer(leftEye)
        leftEyeBlink.setFrameDelay(1000 / fps)
        this.leftEyeBlink = leftEyeBlink
        val rightEyeBlink = TrackPlayer(rightEye)
        rightEyeBlink.setFrameDelay(1000 / fps)
        this.rightEyeBlink = rightEyeBlink

        return landscape
    }

    override fun isReady(): Boolean {
        // The part is ready only when attached, when the season is winter and when the context
        // monitor is active.
        return isAttached && context.momentEvent.getSeasonId() == "winter" && context.monitor.isActive()
    }

    private inner class TimerEventListener : ObjectEventListener<Any?> {
        fun onTimerEvent(event: RsTimer) {
            leftEyeBlink?.let {
                // A blink plays the clip once up to frame 11.
                it.rewind()
                it.setEndFrame(11)
                it.setPlay(true)
                // The right player is taken to exist whenever the left one does, since buildSprite
                // sets both.
                val rightEyeBlink = checkNotNull(this@SnowmanPart.rightEyeBlink)
                rightEyeBlink.rewind()
                rightEyeBlink.setEndFrame(11)
                rightEyeBlink.setPlay(true)
            }

            // Rescheduling happens even when no eye player exists.
            scheduleBlink()
        }

        override fun onEvent(e: Any?) {
            onTimerEvent(e as RsTimer)
        }
    }

    private inner class SleepEventListener : ObjectEventListener<Any?> {
        fun onSleepEvent(event: TimeOfDayEntry) {
            updateEyes()
        }

        override fun onEvent(e: Any?) {
            onSleepEvent(e as TimeOfDayEntry)
        }
    }

    private inner class SeasonEventListener : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Any context monitor change reruns updateSpriteState.
            updateSpriteState()
        }

    }

    companion object {
        private var DEBUG = false
    }
}
