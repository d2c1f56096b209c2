package yo.lib.mp.gl.landscape.context.monitor

import java.util.Calendar
import java.util.TimeZone
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Watches the landscape's date for the New Year season, from Dec 12 to Jan 15 of any year, when
 * garlands, trees and crowds come out. onChange fires when the season begins or ends.
 */
class LandscapeMonitor(private val context: LandscapeContext) {
    val onChange = FunctionSignal<Any?>()
    private var active = false

    private val contextListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val delta = (value as DeltaEvent).delta as ContextDelta
            if (delta.allChanged || delta.dayChanged) update()
        }
    }

    init {
        context.changeEvent.addListener(contextListener)
        active = isNewYearSeason(context.time.getLocalTime())
    }

    fun isActive(): Boolean = active

    fun dispose() {
        context.changeEvent.removeListener(contextListener)
    }

    private fun update() {
        val value = isNewYearSeason(context.time.getLocalTime())
        if (active == value) return
        active = value
        onChange.fire(null)
    }

    companion object {
        private const val DAY_MS = 24 * 3600 * 1000L

        /** Debug switch: a town's Santa always takes the first man street. */
        @JvmStatic
        var enabled = false

        /** Debug switch: the town's still shots draw Santa. */
        @JvmStatic
        var santaEnabled = false

        /**
         * The date is moved into the 2009/2010 season that MonitorDates holds: June to December to
         * 2009, January to May to 2010.
         */
        fun isNewYearSeason(localMs: Long): Boolean {
            if (winterMode) return true
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            c.timeInMillis = localMs
            c.set(Calendar.YEAR, if (c.get(Calendar.MONTH) >= Calendar.JUNE) 2009 else 2010)
            val t = c.timeInMillis
            val dates = MonitorDates.INSTANCE
            return t >= dates.dec12Date && t < dates.jan15Date + DAY_MS
        }

        /** Debug switch (the promo shots): a shot holds the scene still; nothing reads it yet. */
        @JvmStatic
        var isLocked = false

        /** Debug switch (the winter promo): the New Year season holds whatever the date. */
        @JvmStatic
        var winterMode = false
    }
}
