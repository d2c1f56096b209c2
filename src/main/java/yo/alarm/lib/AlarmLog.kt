package yo.alarm.lib

import rs.core.log as coreLog

/**
 * The alarm clock's log, silent until the host enables it.
 */
object AlarmLog {
    @JvmField
    var enabled = false

    @JvmStatic
    fun log(message: String, vararg args: Any?) {
        if (!enabled) return
        coreLog("AlarmClock", if (args.isEmpty()) message else String.format(message, *args))
    }

    @JvmStatic
    fun debug(format: String, vararg args: Any?) {
        log(format, *args)
    }
}
