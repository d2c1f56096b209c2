/*
 * Loads a FlatBuffers resource as a task. doStart launches an inner coroutine task that reads
 * every byte, turns them into an FbNativeHolder, and keeps the holder and its native object. A
 * finish callback then copies them into this task and calls done, or forwards the inner task's
 * error. Where the bytes come from depends on the locator's type: an asset or file path, or a raw
 * resource id. The mapper registered in FbFactories under the builder id does the conversion.
 */
package rs.lib.android.fb

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import rs.core.App
import rs.core.CoreConfig
import rs.core.Platform.AppContext
import rs.core.RsError
import rs.core.formatStackTrace
import rs.core.severe
import rs.core.service.CrashReporter
import rs.core.system.ContextIdHolder
import rs.core.system.PathHolder
import rs.core.system.SystemInfo
import rs.core.task.CoroutineTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.fb.FbFactories
import rs.lib.mp.fb.FbLoadTask
import rs.lib.mp.fb.FbNativeHolder

class FbObjectLoadTask(
    private val resourceLocator: SystemInfo,
    mpBuilderId: String
) : FbLoadTask() {
    private lateinit var parser: Parser
    /**
     * This is kept so that doCancel can reach the running inner task; it stays null until doStart.
     */
    private var task: CoroutineTask? = null
    private var value: Any? = null
    private val mpBuilderId: String? = mpBuilderId

    init {
        name = "FbObjectLoadTask, mpResourceId=" + mpBuilderId
    }

    override fun doCancel() {
        val task = this.task
        // Cancelling does nothing before start or once the inner task has stopped running.
        if (task == null || !task.isRunning()) {
            return
        }
        task.cancel()
    }

    override fun doStart() {
        val resourceTask = ResourceLoadTask(App.getCoroutineScope())
        this.task = resourceTask
        // The callback is attached before start, so it is already in place when the inner task
        // finishes.
        resourceTask.onFinishCallback = FinishCallback(resourceTask, this)
        resourceTask.start()
    }

    fun interface Parser {
        fun parse(buffer: ByteBuffer): Any?
    }

    /**
     * This is an inner class so that it can read the outer task's locator and builder id.
     */
    private inner class ResourceLoadTask(m: CoroutineScope) : CoroutineTask(m) {
        var mpObject: FbNativeHolder? = null
            private set

        var value: Any? = null
            private set

        override fun doRun() {
            var inputStream: InputStream? = null
            try {
                val bytes: ByteArray
                val resourceLocator = resourceLocator
                inputStream = if (resourceLocator is PathHolder) {
                    val assets = AppContext.getContext().assets
                    val path =
                        resourceLocator.path
                    if (!path.contains("://") && !path.startsWith("/")) {
                        assets.open(path)
                    } else if (path.startsWith("assets://")) {
                        val assetRelativePath = path.substring(9)
                        assets.open(assetRelativePath)
                    } else {
                        // The path is recorded in crash reports before opening, so a failed open
                        // or read is reported along with it.
                        CrashReporter.setCustomKey("path", path)
                        val file = File(path)
                        FileInputStream(file)
                    }
                } else if (resourceLocator is ContextIdHolder) {
                    val resId = resourceLocator.sourceId
                    // The task name is changed so that logs show the resource id instead of the
                    // builder id.
                    name = "FbObjectLoadTask, resourceId=" + resId
                    resourceLocator.context.resources.openRawResource(resId)
                } else {
                    throw IllegalStateException("Unexpected input, resourceLocator=" + resourceLocator)
                }
                bytes = inputStream.readBytes()

                val builderId = mpBuilderId
                val fbObject = if (builderId == null) {
                    parser.parse(ByteBuffer.wrap(bytes))
                } else {
                    // An unregistered builder id throws here, and the catch below ends the task
                    // with an error.
                    val mapper = FbFactories.factories[builderId]
                        ?: throw IllegalStateException("Required value was null.")
                    mapper.map(ByteBuffer.wrap(bytes))
                }
                // The cast throws if the result is null or not an FbNativeHolder, which also ends
                // in an error finish.
                val value = fbObject as FbNativeHolder
                this.value = value.native
                this.mpObject = value
            } catch (e: Exception) {
                // Any failure is logged, sent to crash reporting only when that is enabled, and
                // ends the inner task with an RsError whose details are the exception message.
                if (CoreConfig.isCrashReportingEnabled) {
                    CrashReporter.recordException(e)
                }
                severe(formatStackTrace(e))
                RsError("error", "FBObject load error").apply {
                    details = e.message
                    errorFinish(this)
                }
            } finally {
                if (inputStream != null) {
                    try {
                        // A failure to close is swallowed so that it cannot replace the load
                        // result or error.
                        inputStream.close()
                    } catch (e: IOException) {
                        // Suppress error
                    }
                }
            }
        }
    }

    private class FinishCallback(
        private val task: ResourceLoadTask,
        private val owner: FbObjectLoadTask
    ) : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task: ResourceLoadTask = task
            // A cancelled inner task reports nothing to the owner.
            if (task.isCancelled) return
            // An inner error finishes the owner with that same error and skips copying the
            // results.
            task.error?.let {
                owner.errorFinish(it)
                return
            }
            // The holder goes to nativeRoot and the holder's native object to value before done is
            // called.
            owner.nativeRoot = task.mpObject
            owner.value = task.value
            owner.done()
        }
    }

    companion object {}
}
