/*
 * Moves files by copying, then deleting: a first coroutine step copies the given relative paths
 * from srcDir to dstDir, and only a true copy result lets a second step delete the same paths
 * under srcDir. doInit adds the copy task with checkListener as its finish callback. checkListener
 * stores the copy outcome in succeeded and either fails the composite task or adds the delete
 * task. deleteListener then checks the delete task's result.
 */
package rs.lib.file

import java.io.File
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileSaver
import rs.core.locale.LocalizedStrings
import rs.core.logMessage
import rs.core.task.CompositeTask
import rs.core.task.CoroutineResultTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

class FileDeleteTask(val srcDir: File, val dstDir: File,
                     val relativePaths: Array<String>) : CompositeTask() {
    /**
     * Holds only the copy outcome; a later failed delete leaves it true.
     */
    var succeeded: Boolean = false


    override fun doInit() {
        super.doInit()
        val runnable = object : CoroutineResultTask<Boolean?>() {
            override var result: Boolean? = false
            override fun doRun() {
                result = FileSaver.copyFiles(srcDir, dstDir, relativePaths.toList())
            }
        }
        runnable.onFinishCallback = checkListener
        add(runnable)
    }

    // The source files are deleted only after the first step has succeeded
    private val checkListener = object : rs.core.task.Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val runnable = event.task as CoroutineResultTask<Boolean?>
            // checkNotNull throws IllegalStateException if the copy task's result is null.
            succeeded = checkNotNull(runnable.result)
            if (!succeeded) {
                errorFinish(RsError("error", LocalizedStrings.translate("Error")))
                return
            }

            val st = DeleteFilesRun()
            st.onFinishCallback = deleteListener
            add(st)
        }
    }

    private val deleteListener = object : rs.core.task.Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val runnable = event.task as CoroutineResultTask<Boolean>
            if (!checkNotNull(runnable.result)) {
                // A delete failure fails the whole task.
                errorFinish(RsError("error", LocalizedStrings.translate("Error")))
            }
        }

    }

    private inner class DeleteFilesRun : CoroutineResultTask<Boolean>() {
        override var result: Boolean? = false
        override fun doRun() {
            var deleteOk = true
            for (f in relativePaths) {
                val filePath = DirectoryPath(srcDir.absolutePath, f)
                val done = filePath.delete()
                logMessage("File deleted: " + filePath.path + ", deleteOk=" + done)

                // The delete has already run, so every path is tried even after a failure; results
                // true, false, true give false.
                deleteOk = deleteOk && done
            }
            result = deleteOk
        }
    }
}
