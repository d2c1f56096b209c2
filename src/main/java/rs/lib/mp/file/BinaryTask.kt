/*
 * Base for coroutine tasks that carry a byte array and run on the app task dispatcher.
 */
package rs.lib.mp.file

import rs.core.App
import rs.core.task.CoroutineTask

abstract class BinaryTask(val data: ByteArray): CoroutineTask(App.getTaskDispatcher())
