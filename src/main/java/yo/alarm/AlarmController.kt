package yo.alarm

import rs.core.event.FunctionSignal
import yo.alarm.lib.AlarmService
import yo.alarm.lib.provider.AlarmProvider

/**
 * The alarm clock while the host runs. While the main screen is in the foreground, a ringing alarm
 * is handed to it through onAlarmStarted instead of starting the main activity again.
 */
class AlarmController {
    val onAlarmStarted = FunctionSignal<AlarmProvider>()

    var isForeground = false

    init {
        AlarmService.onRing = { instance ->
            if (isForeground) onAlarmStarted.fire(instance)
            isForeground
        }
    }

    fun dispose() {
        AlarmService.onRing = null
    }
}
