/*
 * Loads the options file as a composite task. doInit adds a cached JSON loader, and each object
 * from its change signal goes to OptionsManager.readJson and then to the onLoaded hook. On finish,
 * whether it succeeded or not, the manager is marked loaded, flushed and opened for modification,
 * and afterwards it drops its reference to this task.
 */
package yo.core.options

import kotlinx.serialization.json.JsonObject
import rs.core.event.ObjectEventListener
import rs.core.file.DirectoryPath
import rs.core.json.JsonCacheBase
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import yo.core.AppBuild

open class OptionsLoadTask : CompositeTask() {
    private lateinit var jsonLoadTask: JsonCacheBase

    private val manager: OptionsManager
        get() = AppBuild.optionsManager()

    /**
     * Valid only after doInit has run; before that the lateinit loader is unset and reading this
     * throws.
     */
    val json: JsonObject?
        get() {
            return jsonLoadTask.getJsonObject()
        }

    private val jsonLoadListener = object : ObjectEventListener<JsonObject?> {
        override fun onEvent(json: JsonObject?) {
            AppBuild.optionsManager().readJson(json)
            this@OptionsLoadTask.onLoaded()
        }
    }

    override fun doAfterFinish() {
        manager.loadTask = null
    }

    /**
     * Runs even on failure, so the manager still becomes loaded and editable with whatever values
     * the nodes hold. The error is only sent to the crash reporter.
     */
    override fun doFinish(event: TaskEvent) {
        manager.setLoaded(true)
        manager.load()
        manager.allowModification()
        manager.markDirty()
        if (!isSuccess) {
            CrashReporter.Companion.setString("error", error.toString())
            CrashReporter.Companion.recordException(IllegalStateException("Options read, error"))
        }
    }

    protected open fun onLoaded() {}

    override fun doInit() {
        val task = JsonCacheBase(resolveOptionsFile(this.manager))
        task.isCacheEnabled = true
        task.changeSignal.addDynamicListener(this.jsonLoadListener)
        this.jsonLoadTask = task

        add(task)
    }


    companion object {

        /**
         * Falls back to the ".oldFile" backup when the main options file is missing
         */
        private fun resolveOptionsFile(manager: OptionsManager): String {
            val originalResult = manager.optionsPath
            if (OptionsManager.testMode) {
                return "test_options.js"
            }

            val mainFile = DirectoryPath(manager.optionsPath)
            if (mainFile.exists()) return originalResult

            // Example: with options.json missing and options.json.oldFile present, the backup path
            // is returned. With neither present, the main path is returned.
            val backupFile = DirectoryPath(manager.optionsPath + ".oldFile")
            return (if (backupFile.exists()) backupFile else mainFile).getPath()
        }
    }
}
