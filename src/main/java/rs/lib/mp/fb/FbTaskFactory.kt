/*
 * Creates the platform load task for a builder id; each call returns a new FbObjectLoadTask.
 */
package rs.lib.mp.fb

import rs.core.system.SystemInfo
import rs.lib.android.fb.FbObjectLoadTask

object FbTaskFactory {
    fun createTask(locator: SystemInfo, builderId: String): FbLoadTask {
        val result: FbLoadTask = FbObjectLoadTask(locator, builderId);
        return result;
    }
}
