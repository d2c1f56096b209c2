/*
 * Deletes .json files in WeatherManager.cacheDirectory whose last modification is more than a week
 * old, running as a coroutine task on the app task scope.
 */
package yo.host.worker

import java.io.File
import rs.core.App
import rs.core.logDebug
import rs.core.log
import rs.core.task.CoroutineTask
import yo.core.weather.WeatherManager

class WeatherCachePurgeTask : CoroutineTask(App.taskScope()) {
    private fun isJsonFile(file: File): Boolean = file.getName().endsWith(".json")

    override fun doRun() {
        logDebug("WeatherCachePurgeTask", "doRun")
        val directory = File(WeatherManager.cacheDirectory)
        if (!directory.exists()) {
            return
        }
        // A null listing ends the run without logging a count.
        val children: Array<File> = directory.listFiles(::isJsonFile) ?: return
        log("WeatherCachePurgeTask", "run: " + children.size + " files found")
        for (file in children) {
            // Remove records older than a week
            if (System.currentTimeMillis() - file.lastModified() > 604800000L) {
                // Example: a file last modified eight days ago is past the limit and removed here,
                // while one from six days ago is kept.
                file.delete()
                log("WeatherCachePurgeTask", "run: removing " + file.name)
            }
        }
    }
}
