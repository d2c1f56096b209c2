package yo.lib.mp.model

import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.task.TaskEvent

/**
 * Watches the model's writes (the options file and the location repository) so that work can
 * wait until nothing is being saved.
 */
class SaveWatcher {
    @JvmField
    val onOptionsSaveFinish = UnitSignal()

    private var optionsSaving = 0
    private val waiting = ArrayList<() -> Unit>()
    private var started = false

    private val optionsSaveListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            optionsSaving++
            task.onFinishSignal.once {
                optionsSaving--
                onOptionsSaveFinish.fire()
                releaseIfVacant()
            }
        }
    }

    fun start() {
        if (started) return
        started = true
        YoModel.options.saveSignal.addListener(optionsSaveListener)
        YoModel.locationManager.repository.writeQueue.onFinishSignal.subscribe { releaseIfVacant() }
    }

    val isVacant: Boolean
        get() = optionsSaving == 0 && !YoModel.locationManager.repository.writeQueue.isRunning

    /**
     * Runs f now when nothing is being saved, else once the saves end.
     */
    fun whenVacant(f: () -> Unit) {
        if (isVacant) {
            f()
            return
        }
        waiting.add(f)
    }

    private fun releaseIfVacant() {
        if (!isVacant || waiting.isEmpty()) return
        val list = ArrayList(waiting)
        waiting.clear()
        list.forEach { it() }
    }
}
