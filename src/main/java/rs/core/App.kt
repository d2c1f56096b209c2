package rs.core

import android.os.Handler
import android.os.Looper
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rs.core.thread.Deferrer
import rs.core.thread.ThreadControllers
import rs.core.thread.ThreadHost
import rs.core.time.CalendarWrapper
import rs.core.util.ThreadChecker

/**
 * The process clock, the thread controllers and the coroutine scope of the tasks. The main
 * controller is the one registered with ThreadControllers; the GL thread sets glThread.
 * The callers name one thing in several ways, so each way stands here.
 */
object App {
    private val uniqueIds = AtomicLong(System.currentTimeMillis())
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** The scope that CoroutineTask launches in. */
    private val taskScopeValue: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Time: epoch milliseconds (GMT).

    @JvmStatic fun currentTimeMs(): Long = System.currentTimeMillis()
    @JvmStatic fun currentTimeMillis(): Long = currentTimeMs()
    @JvmStatic fun currentTime(): Long = currentTimeMs()
    @JvmStatic fun currentTimeGmt(): Long = currentTimeMs()
    @JvmStatic fun now(): Long = currentTimeMs()
    @JvmStatic fun nowMs(): Long = currentTimeMs()
    @JvmStatic fun nowMillis(): Long = currentTimeMs()
    @JvmStatic fun time(): Long = currentTimeMs()
    @JvmStatic fun timeMs(): Long = currentTimeMs()
    @JvmStatic fun getTime(): Long = currentTimeMs()
    @JvmStatic fun getTimeMs(): Long = currentTimeMs()
    @JvmStatic fun getTimeMillis(): Long = currentTimeMs()
    @JvmStatic fun getMillis(): Long = currentTimeMs()
    @JvmStatic fun getTimer(): Long = currentTimeMs()
    @JvmStatic fun elapsedTimeMs(): Long = currentTimeMs()
    @JvmStatic fun uptimeMillis(): Long = android.os.SystemClock.uptimeMillis()

    @get:JvmName("currentTimeMsValue") val currentTimeMs: Long get() = currentTimeMs()
    @get:JvmName("currentTimeValue") val currentTime: Long get() = currentTimeMs()
    @get:JvmName("timeValue") val time: Long get() = currentTimeMs()
    @get:JvmName("timeMillisValue") val timeMillis: Long get() = currentTimeMs()

    /** A calendar set to now, in the default zone. */
    @JvmStatic fun newCalendar(): CalendarWrapper = CalendarWrapper(Calendar.getInstance())
    @JvmStatic fun timer(): CalendarWrapper = newCalendar()
    @JvmStatic fun clock(): CalendarWrapper = newCalendar()

    // Threads: the main controller.

    @JvmStatic fun mainController(): ThreadHost = ThreadControllers.main
    @JvmStatic fun mainThread(): ThreadHost = mainController()
    @JvmStatic fun getMainThread(): ThreadHost = mainController()
    @JvmStatic fun mainThreadController(): ThreadHost = mainController()
    @JvmStatic fun getMainThreadController(): ThreadHost = mainController()
    @JvmStatic fun mainThreadHost(): ThreadHost = mainController()
    @JvmStatic fun defaultThreadHost(): ThreadHost = mainController()
    @JvmStatic fun threadController(): ThreadHost = mainController()
    @JvmStatic fun getThreadController(): ThreadHost = mainController()
    @JvmStatic fun getController(): ThreadHost = mainController()
    @JvmStatic fun threadHost(): ThreadHost = mainController()
    @JvmStatic fun getThreadHost(): ThreadHost = mainController()
    @JvmStatic fun thread(): ThreadHost = mainController()
    @JvmStatic fun getExecutor(): ThreadHost = mainController()
    @JvmStatic fun getMainQueue(): ThreadHost = mainController()

    @get:JvmName("mainThreadValue") val mainThread: ThreadHost get() = mainController()
    @get:JvmName("mainThreadControllerValue") val mainThreadController: ThreadHost get() = mainController()
    @get:JvmName("threadControllerValue") val threadController: ThreadHost get() = mainController()
    /** The calling thread's controller (the GL thread's on the GL thread); null-checked by callers in the first commit. */
    @get:JvmName("threadHostValue") val threadHost: ThreadHost get() = checkNotNull(currentControllerOrNull())
    @get:JvmName("threadValue") val thread: ThreadHost get() = mainController()
    @get:JvmName("taskQueueValue") val taskQueue: ThreadHost get() = mainController()
    @get:JvmName("loaderThreadValue") val loaderThread: ThreadHost get() = mainController()

    /**
     * The thread the window's preload and game launch run their main-side steps on (their
     * callers assert it with start() on the main thread): the main controller.
     */
    @JvmStatic val glThread: ThreadHost get() = mainController()

    /** The main thread's deferred actions; update() runs the queued ones now. */
    val eventQueue: Deferrer get() = mainController().queue

    /** The screenshots that sharing leaves in the cache folder. */
    @JvmStatic fun getScreenshotCache(): ScreenshotCache = ScreenshotCache

    /** The main looper's Handler. */
    @JvmStatic fun getMessageQueue(): Handler = mainHandler

    // Threads: the calling thread's controller, null where none is registered.

    @JvmStatic fun currentControllerOrNull(): ThreadHost? = ThreadControllers.currentController()
    @JvmStatic fun currentThreadController(): ThreadHost? = currentControllerOrNull()
    @JvmStatic fun currentThreadHost(): ThreadHost? = currentControllerOrNull()
    @JvmStatic fun findCurrentThreadHost(): ThreadHost? = currentControllerOrNull()
    @JvmStatic fun threadOrNull(): ThreadHost? = currentControllerOrNull()

    @JvmStatic fun currentThreadName(): String = Thread.currentThread().name

    /** Id of the calling thread. */
    @JvmStatic fun currentId(): Long = Thread.currentThread().id

    /** Checks that the caller runs on the main controller's thread. */
    @JvmStatic fun getThreadChecker(): ThreadChecker = ThreadChecker
    @JvmStatic fun threadGuard(): ThreadChecker = ThreadChecker

    // Coroutines.

    @JvmStatic fun taskScope(): CoroutineScope = taskScopeValue
    @JvmStatic fun getTaskScope(): CoroutineScope = taskScopeValue
    @JvmStatic fun backgroundScope(): CoroutineScope = taskScopeValue
    @JvmStatic fun getCoroutineScope(): CoroutineScope = taskScopeValue
    @JvmStatic fun getDispatcher(): CoroutineScope = taskScopeValue
    @JvmStatic fun getTaskDispatcher(): CoroutineScope = taskScopeValue
    @JvmStatic fun taskParent(): CoroutineScope = taskScopeValue
    @JvmStatic fun workerThread(): CoroutineScope = taskScopeValue
    @JvmStatic fun getTaskThread(): CoroutineScope = taskScopeValue
    @get:JvmName("scopeValue") val scope: CoroutineScope get() = taskScopeValue
    @get:JvmName("dispatcherValue") val dispatcher: CoroutineScope get() = taskScopeValue
    @get:JvmName("platformValue") val platform: CoroutineScope get() = taskScopeValue
    @get:JvmName("taskRunnerValue") val taskRunner: CoroutineScope get() = taskScopeValue

    // Ids.

    /** Distinct within the process and increasing; starts at the launch time. */
    @JvmStatic fun newUniqueId(): Long = uniqueIds.incrementAndGet()
    @JvmStatic fun getUniqueId(): Long = newUniqueId()
    @JvmStatic fun uniqueId(): Long = newUniqueId()

    /** A seed that differs from launch to launch. */
    @JvmStatic fun getSeedBase(): Long = uniqueIds.get()

    // Number formats, in the US locale so the decimal separator is '.'.

    @JvmStatic fun format(value: Number, format: String): String = String.format(Locale.US, format, value)
    @JvmStatic fun formatFloat(value: Float, format: String): String = format(value, format)

    /** Digits grouped by thousands, e.g. 12,345. */
    @JvmStatic fun formatNumber(value: Long): String = String.format(Locale.US, "%,d", value)
    @JvmStatic fun formatValue(value: Long): String = formatNumber(value)
    @JvmStatic fun formatCount(value: Number): String = formatNumber(value.toLong())
}
