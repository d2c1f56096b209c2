package rs.core.json

import kotlinx.serialization.json.JsonObject
import rs.core.event.FunctionSignal
import rs.core.file.TextDiskLoadTask
import rs.core.file.TextFileTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

/**
 * Loads a JSON object through a text task, from a path ("cache://...", "assets://..." or a file)
 * or a given task, and hands it to onJsonParsed. Text that is not a JSON object gives null.
 */
open class JsonCacheBase(private val loadTask: TextFileTask) : CompositeTask() {
    constructor(path: String) : this(TextDiskLoadTask(path))

    /** Fires with each loaded object. */
    val changeSignal = FunctionSignal<JsonObject?>()

    /** Keeps the loaded object for getJsonObject() after the task finishes. */
    var isCacheEnabled = false

    private var json: JsonObject? = null

    /**
     * An enabled cache also reads a missing file as empty (the text task is ready), as on a fresh
     * install.
     */
    fun setEnabled(enabled: Boolean) {
        isCacheEnabled = enabled
        loadTask.setReady(enabled)
    }

    fun getJsonObject(): JsonObject? = json

    override fun doInit() {
        add(loadTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!loadTask.isSuccess) return
        val parsed = JsonUtil.parseObject(loadTask.text)
        if (isCacheEnabled) json = parsed
        onJsonParsed(parsed)
        changeSignal.fire(parsed)
    }

    /**
     * The default stores a loaded object.
     */
    protected open fun onJsonParsed(json: JsonObject?) {
        if (json != null) store(json)
    }

    protected open fun store(json: JsonObject) {
    }
}
