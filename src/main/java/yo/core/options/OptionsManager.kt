/*
 * Owns the options tree and saves it to options.json. A load task fills the tree. After that, a
 * node change calls flush, which schedules a validation on the controller thread; it fires pending
 * events, saves, then fires validateSignal. A save turns the whole tree into JSON and writes it
 * with one task at a time. Save requests that arrive during a write collapse into a single
 * follow-up write of a fresh snapshot.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.file.FilePaths
import rs.core.json.JsonWriteTask
import rs.core.log
import rs.core.task.TaskEvent
import rs.core.thread.ScheduledAction

open class OptionsManager {

    /**
     * Fires saveSignal with a start event whose target is this task each time a write begins, so
     * listeners can follow that write.
     */
    private inner class SaveTask(json: JsonObject) : JsonWriteTask(optionsPath, json) {

        override fun doStart() {
            super.doStart()
            val event = TaskEvent(TaskEvent.startName())
            event.target = this
            saveSignal.fire(event)
        }
    }

    val optionsPath: String = FilePaths.getRootDirectory() + "/options.json"
    @JvmField
    var loadTask: OptionsLoadTask? = OptionsLoadTask()
    private var loaded: Boolean = false
    @JvmField
    var validateSignal: FunctionSignal<Any?> = FunctionSignal()
    @JvmField
    var saveSignal: FunctionSignal<TaskEvent> = FunctionSignal()
    private var pendingEvents: UnitSignal = UnitSignal()
    private val validateTask: ScheduledAction
    private var dirty: Boolean = false
    private var saveTask: SaveTask? = null
    private var saveRequested: Boolean = false
    private var modificationAllowed: Boolean = false

    /**
     * Detaches itself from the finished task. If save was called meanwhile, it writes a fresh
     * snapshot and attaches to the new task, so however many calls came in, only one more write
     * runs.
     */
    private val saveFinishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = this@OptionsManager.saveTask
            if (task != null) {
                val signal = task.onFinishSignal
                if (signal != null) {
                    signal.removeListener(this)
                }
            }
            this@OptionsManager.saveTask = null
            if (!this@OptionsManager.saveRequested) return
            this@OptionsManager.saveRequested = false
            val json = this@OptionsManager.toJson()
            val saveTask = SaveTask(json)
            saveTask.onFinishSignal!!.addListener(this)
            saveTask.start()
            this@OptionsManager.saveTask = saveTask
            log("Options, save finish")
        }
    }

    init {
        log("Options, path=" + optionsPath)
        validateTask = ScheduledAction(this::onValidate, "Options.validate")
    }


    fun load(): OptionsManager {
        validateTask.flush()
        return this
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    fun markDirty() {
        dirty = true
    }

    fun allowModification() {
        modificationAllowed = true
    }

    fun flush() {
        // Throws until the finishing load task has called allowModification. It must also run on
        // the controller thread.
        if (!this.modificationAllowed) throw IllegalStateException("Options modification is not allowed yet")
        App.getController().assertThread()
        validateTask.schedule()
    }

    /**
     * The forms the model's users call these by: onChange and changeEvent are validateSignal,
     * commit and invalidate flush.
     */
    val onChange: FunctionSignal<Any?>
        get() = validateSignal

    val changeEvent: FunctionSignal<Any?>
        get() = validateSignal

    fun commit() = flush()

    fun invalidate() = flush()

    fun isLoaded(): Boolean {
        return this.loaded
    }

    fun readJson(json: JsonObject?) {
        rootNode.readJson(json)
    }

    fun toJson(): JsonObject {
        val map: MutableMap<String, JsonElement> = HashMap()
        rootNode.writeJson(map)
        return JsonObject(map)
    }

    /**
     * Runs from the scheduled action. It throws if reached before setLoaded(true), so a validation
     * cannot save before loading has finished.
     */
    private fun onValidate() {
        App.getController().assertThread()
        if (!loaded) throw IllegalStateException("Options are not loaded yet")
        pendingEvents.fire()
        save()
        validateSignal.fire(null)
    }

    fun save() {
        log("Options.save()")
        App.getController().assertThread()
        val task = this.saveTask
        if(task != null) {
            log("Options.save(), Attempt to save while saving")
            saveRequested = true
            return
        }

        // The snapshot is taken now. Later changes reach disk only through another save, which the
        // finish listener runs when saveRequested is set.
        val json = toJson()
        val saveTask = SaveTask(json)
        this.saveTask = saveTask
        saveTask.onFinishSignal!!.addListener(saveFinishListener)
        saveTask.start()
    }
    companion object {
        /**
         * Root of the tree. The children added below become the "weather", "unitSystem" and
         * "debug" objects in the saved JSON.
         */
        private val rootNode: OptionsNode = GeneralOptions
        @JvmField
        var testMode = false

        init {
            rootNode.addChild(WeatherOptions)
            rootNode.addChild(UnitSystemOptions)
            rootNode.addChild(DebugOptions2)
        }

        fun getRootNode(): OptionsNode = rootNode
    }
}
