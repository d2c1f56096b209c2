package rs.core.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.file.TextDiskLoadTask
import rs.core.file.TextDiskSaveTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

/**
 * Reads JSON from a path ("assets://...", "cache://..." or a file); json is null when the text
 * is not JSON.
 */
open class JsonDiskLoadTask(path: String) : CompositeTask() {
    private val loadTask = TextDiskLoadTask(path)

    @get:JvmName("jsonValue")
    var json: JsonObject? = null
        private set

    override fun doInit() {
        add(loadTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        json = JsonUtil.parseObject(loadTask.text)
    }
}

/**
 * Writes the JSON to the file at path, as TextDiskSaveTask writes text.
 */
open class JsonWriteTask(private val path: String, private val json: JsonElement) : CompositeTask() {
    override fun doInit() {
        add(TextDiskSaveTask(path, JsonUtil.toJsonString(json)))
    }
}
