package yo.lib.mp.model.landscape

import rs.core.App
import rs.core.task.CoroutineTask

/**
 * Finds a free id (and folder name) for a new landscape of the user; id stays null on failure.
 */
abstract class AcquireNewLandscapeIdTask : CoroutineTask(App.taskScope()) {
    var landscapeName: String? = null
    var id: String? = null
}
