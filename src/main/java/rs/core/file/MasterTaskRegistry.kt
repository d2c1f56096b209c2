/*
 * Maps each url to at most one active download master; registering again under the same url
 * replaces the earlier entry. Every method asserts the controller thread, and the map has no
 * locking.
 */
package rs.core.file

import java.util.HashMap
import rs.core.App

object MasterTaskRegistry {

    private val tasksByUrl = HashMap<String, FileDownloadMasterTask>()

    fun findMasterTask(url: String): FileDownloadMasterTask? {
        App.threadController().assertThread()
        return tasksByUrl[url]
    }

    fun removeMasterTask(task: FileDownloadMasterTask) {
        App.threadController().assertThread()
        val k = task.url
        tasksByUrl.remove(k)
    }

    fun registerMasterTask(task: FileDownloadMasterTask) {
        App.threadController().assertThread()
        val k = task.url
        tasksByUrl[k] = task
    }
}
