/*
 * Landscape part for "pine_mc" that wraps each child container except "trunk_mc" in a PineGroup
 * and animates them from a timer. The timer calls sway on every group, and it runs only while the
 * landscape plays and the wind speed is nonzero. Context changes are passed to every group, and
 * weather or full changes also re-check whether the timer should run.
 */
package yo.nativeland.oriental.pine

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundPart2

class PineLandscape: LandscapePart("pine_mc") {
    /**
     * Tick interval scales with CoreConfig.tickScale, and sway() multiplies its step by the same
     * value.
     */
    private val ticker = RsTimer((CoreConfig.tickScale * 33.333332f).toLong())
    /**
     * Assigned only in doInit once a stage exists; tickGroups and doDetach read it without
     * checking isInitialized.
     */
    private lateinit var groups: ArrayList<PineGroup>

    private val tickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            tickGroups()
        }
    }

    init {
        ticker.tickEvent.addListener(tickListener)
        // The trunk is handled as a plain ground layer and is skipped when groups are collected in
        // doInit.
        add(GroundPart2("trunk_mc", 400f))
    }

    private fun tickGroups() {
        val count = groups.size
        for (i in 0..count - 1) {
            groups[i].sway()
        }
    }

    private fun refreshState() {
        updateTickerEnabled()
    }

    private fun updateTickerEnabled() {
        val windSpeed = context.windSpeed
        // A zero wind stops the timer, since sway would then add nothing to any phase.
        ticker.isRunning = isPlay && (0f != windSpeed)
    }

    override fun doDetach() {
        ticker.stop()
        for (g in groups) {
            g.update()
        }
    }

    override fun onDispose() {
        ticker.tickEvent.removeListener(tickListener)
        ticker.stop()
    }

    override fun doContextChange(delta: ContextDelta) {
        // Before doInit has built the groups there is nothing to forward to.
        if (!isInitialized) return
        val gc = groups.size
        for (i in 0..gc - 1) {
            groups.get(i).onContextChange(delta)
        }
        if (delta.allChanged || delta.weatherChanged) {
            refreshState()
        }
    }

    override fun doPlay(play: Boolean): Unit {
        updateTickerEnabled()
    }

    override fun doInit() {
        // With no stage, groups stays unassigned and the timer is never started here.
        if (stage == null) return

        groups = ArrayList<PineGroup>()
        val child = container
        val groupsContainers = ArrayList<DisplayObjectContainer>()
        val cc = child.children.size
        for (i in 0..cc - 1) {
            val groupMc = child.getChildAt(i) as DisplayObjectContainer?
            if (groupMc == null) continue
            if (groupMc.name == "trunk_mc") continue
            groupsContainers.add(groupMc)
        }

        val gc = groupsContainers.size
        for (i in 0..gc - 1) {
            val groupMc = groupsContainers.get(i)
            val pineGroup = PineGroup(context, groupMc, scale)
            groups.add(pineGroup)
        }

        // Starts the timer at once if the landscape is already playing in wind.
        refreshState()
    }

    companion object
}
