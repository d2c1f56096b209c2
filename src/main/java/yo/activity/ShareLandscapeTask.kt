/*
 * Composite task that produces a share intent for a landscape. Its first child checks whether the
 * landscape content is stored as a directory. A non-directory landscape is shared directly through
 * ShareController. A directory landscape is first saved by an AuthorLandscapeTask, added as a
 * further child, and the saved file is wrapped in a share chooser through a file provider.
 * resultIntent stays null if the saved file is null.
 */
package yo.activity

import android.content.Intent
import java.io.File
import rs.core.AppContext
import rs.core.logMessage
import rs.core.task.BaseTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.util.stream.ShareIntentHelper
import yo.skyeraser.core.save.AuthorLandscapeTask
import yo.lib.mp.model.storage.UrlContent

class ShareLandscapeTask(val landscapeInfo: LandscapeInfo) : CompositeTask() {
    var shareIntent : Intent? = null
        private set
    /** The share chooser once the task is done; null when nothing could be shared. */
    val resultIntent: Intent? get() = shareIntent

    // Checks whether the landscape is stored as a directory
    private fun createShareCheckTask(): BaseTask {
        // doRun stores the check result and compute returns it, so compute only means something
        // after the task has run.
        class MyBaseTask: BaseTask() {
            private var isDirectory = false
            override fun doRun() {
                isDirectory = UrlContent.isDirectory(landscapeInfo.id)
            }

            override fun compute() = isDirectory
        }

        return MyBaseTask()
    }

    override fun doInit() {
        var task = createShareCheckTask()
        // The listener is registered before add, so the finish of the check is always observed.
        task.onFinishSignal.addListener { event: TaskEvent -> onShareCheckDone(task, event) }
        add(task)
    }
    private fun onShareCheckDone(p: BaseTask, event: TaskEvent) {
        onTypeChecked(p.compute() as Boolean)
    }

    private fun shareLandscape() {
        shareIntent = ShareController.createShareIntent(AppContext.context, landscapeInfo)
    }

    private fun onTypeChecked(isDir: Boolean) {
        logMessage("AuthorLandscape", "sharing landscape type isDir=${isDir}")
        if (!isDir) {
            shareLandscape()
            return
        }
        val task = AuthorLandscapeTask(landscapeInfo)
        // The saving child is added from the first child's finish handler, so it runs after the
        // type check.
        task.onFinishSignal.addListener { event: TaskEvent ->  onLandscapeSaved(task, event)}
        add(task)
    }

    private fun onLandscapeSaved(task:AuthorLandscapeTask, event: TaskEvent) {
        val file = task.getSavedFile()
        if (file != null) {
            createShareIntentForFile(file)
        }
   }

    private fun createShareIntentForFile(file: File) {
        // The file is exposed through the yo.free.fileprovider authority, wrapped in a stream
        // bundle and then in a chooser.
        shareIntent = ShareIntentHelper.createShareChooser(ShareIntentHelper.createStreamBundle(AppContext.context, file, "yo.free.fileprovider"))
    }
}
