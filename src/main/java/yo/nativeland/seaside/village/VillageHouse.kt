/*
 * Draws one house, with its body tinted for distance 200. Its light_mc shows only when the sky is
 * dark and the house's own time-of-day monitor is in "wake". doStart builds the monitor from the
 * info's sleep and wake hours, and each change of the monitor calls updateLight. A garland child
 * is added only when the info asks for one.
 */
package yo.nativeland.seaside.village

import java.util.ArrayList
import rs.core.event.EventListener
import rs.core.time.TimeOfDayEntry
import rs.core.time.TimeOfDayMonitor
import rs.core.time.TimeUtil
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart

class VillageHouse(name: String?, private val info: VillageInfo) : LandscapePart(name) {
    private lateinit var sleepMonitor: TimeOfDayMonitor
    /**
     * Created for every house but added as a child only when info.hasGarland is true.
     */
    private val garland = GarlandPart("garland_mc")

    init {
        if (info.hasGarland) {
            add(garland)
        }
    }

    private val sleepListener = object : EventListener<TimeOfDayEntry> {
        override fun onEvent(value: TimeOfDayEntry) {
            updateLight()
        }
    }

    private fun updateBody() {
        val bodyMc = container.getChildByNameOrNull("body_mc")
        // Without body_mc the whole container is tinted, and updateLight is not called from here,
        // only through monitor changes.
        if (bodyMc == null) {
            applyColorTransform(container, 200f)
            return
        }
        applyColorTransform(bodyMc, 200f)
        updateLight()
    }

    private fun updateLight() {
        val lightMc = container.getChildByNameOrNull("light_mc") ?: return
        val context = context
        val nightTimeOn = context.sky.isDark
        val isWake = sleepMonitor.currentName == "wake"
        var fullyOn =  nightTimeOn && isWake
        val type = info.type

        // the tower is lit on days 7 and 1 of the week only
        if (type == "tower") {
            // The weekday comes from the context clock's local time.
            val dayOfWeek = TimeUtil.getDayOfWeek(context.time.getLocalTimeMs())
            fullyOn = fullyOn && (dayOfWeek == 7 || dayOfWeek == 1)
        }

        lightMc.isVisible = fullyOn
        if (fullyOn) {
            applyColorTransform(lightMc,200f, "light")
        }
    }

    override fun onDispose() {
        sleepMonitor.onChange.remove(sleepListener)
        sleepMonitor.dispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        // dayChanged is included so that the tower's weekday rule is checked again when the day
        // turns.
        if (!(delta.allChanged || delta.lightChanged) && !delta.dayChanged) {
            return
        }
        updateBody()
    }

    override fun doPlay(value: Boolean) {
    }

    override fun doStart() {
        // The monitor is created here, so onDispose requires doStart to have run.
        sleepMonitor = TimeOfDayMonitor(context.time)
        sleepMonitor.onChange.add(sleepListener)
        val moments = ArrayList<TimeOfDayEntry>()
        moments.add(TimeOfDayEntry(info.sleepTime, "sleep"))
        moments.add(TimeOfDayEntry(info.wakeTime, "wake"))
        sleepMonitor.setEvents(moments)
        // Runs after setEvents, so updateLight reads a monitor that already has its schedule.
        updateBody()
    }

}
