package rs.core.file

import rs.core.App
import rs.core.task.CoroutineTask

/**
 * Writes text to the file at path on the task scope.
 */
abstract class SaveTask(val path: String, val text: String) : CoroutineTask(App.getTaskScope())
