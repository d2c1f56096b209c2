/*
 * Runs one MoveLandscapesToPermittedStorageTask at a time and reports progress and completion
 * through callbacks, which the owner must assign before startMigration. When the task finishes,
 * the code runs these steps in order: it hides the progress view, records the moved landscapes as
 * a map from each key to its target file uri string, clears the task reference and then fires
 * onMigrationFinished.
 */
package yo.landcape.ui.mp.organizer.controller

import rs.core.debug
import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent
import rs.core.util.ThreadGuard
import yo.landcape.ui.mp.migration.MoveLandscapesToPermittedStorageTask

class LandscapeMigrationController {
    private var migrationTask: MoveLandscapesToPermittedStorageTask? = null
    lateinit var onMigrationFinished: () -> Unit
    lateinit var onProgressVisibilityChanged: (isWizardVisible: Boolean) -> Unit

    private var migratedFiles: Map<String, String> = HashMap()

    fun cancelMigration() {
        // Only detaches the finish listener and forgets the task, so neither callback fires
        // afterwards; the running task itself is not cancelled here.
        migrationTask?.let {
            it.onFinishSignal.clear()
            migrationTask = null
        }
    }


    fun startMigration() {
        debug(TAG, "migrateToStorage")
        check(migrationTask == null) {
            "myTask is NOT null"
        }
        ThreadGuard.assertThread()
        onProgressVisibilityChanged(true)
        val task = MoveLandscapesToPermittedStorageTask()
        val moveTask = task
        moveTask.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onTaskFinished(value)
            }

            fun onTaskFinished(event: TaskEvent) {
                onProgressVisibilityChanged(false)
                setMigratedFiles(moveTask.getMovedLandscapes().mapValues { it.value.targetFile.uri.toString() })
                migrationTask = null
                onMigrationFinished()
            }
        })
        migrationTask = moveTask
        moveTask.start()
    }

    fun setMigratedFiles(migratedFiles: Map<String, String>) {
        this.migratedFiles = migratedFiles
    }


    companion object {
        private const val TAG = "LandscapeMigrationController"
    }
}
