/*
 * Runs the share flow for the main fragment, from choosing what to share to launching the system
 * chooser. share() either starts a screenshot export at once or shows a dialog with Square,
 * Screenshot and, for picture landscapes, Landscape file. A screenshot share runs a composite
 * task: forecast text built on the GL thread, a rendered screenshot exported to a cache URL, and
 * in some builds a short dynamic link. Its finish callback builds a subject and message and sends
 * an image ACTION_SEND through the fragment's activity result controller. The sharing flag,
 * currentTask, progressDialog and screenshotMode are shared: beginSharing sets the flag and shows
 * the dialog, onSharingFinished clears both, and dialog cancel or dispose cancels currentTask.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.locale.LocaleDateNames
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import rs.core.unit.UnitSystems
import rs.core.util.ThreadUtil
import rs.lib.AppLog
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.location.moment.MomentModel
import yo.core.weather.WeatherText
import yo.host.HostApp
import yo.host.worker.BackgroundExecutor
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.app.AndroidWindow
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.window.UrlTask
import yo.lib.util.stream.ShareIntentHelper
import yo.ui.ActivityResultController

class ShareController(private val fragment: MainFragment) {
    /**
     * Finish callback for the task made in startScreenshotTask. A cancelled task ends the share
     * with no toast and no intent, and a failed one ends with the error toast. On success the
     * message is the forecast text, a newline, then the translated download line with a link. The
     * store download URL is used unless a link task exists and succeeded.
     */
    private val taskFinishListener: Task2.FinishCallback =
        Task2.FinishCallback { event: TaskEvent ->
            val task = event.task as ExportLocationScreenshotTask
            if (task.isCancelled) {
                onSharingFinished(null)
                return@FinishCallback
            }
            val error = task.error
            onSharingFinished(error)
            if (error != null) return@FinishCallback
            // Set only by ForecastTextTask.onWeatherLoaded before that task calls done, so a
            // successful composite is expected to carry it.
            val text = checkNotNull(task.textTask.text)
            val landscapeInfo =
                checkNotNull(fragment.win.sceneModel.location.getMainInfo())
            val landscapeName = landscapeInfo.name
            val subject =
                LocalizedStrings.translate("YoWindow Weather") + ": " + landscapeName
            var link = StoreUtil.getShortDownloadFreeUrl()
            val linkTask = task.linkTask
            if (linkTask != null && linkTask.isSuccess) {
                link = checkNotNull(linkTask.url)
            }
            val message = text + "\n" +
                    LocalizedStrings.translate("Download YoWindow Weather") + " " + link
            val screenshotPath = checkNotNull(task.screenshotWindow.url)
            val screenshotUri = Uri.parse(screenshotPath)
            sendShareIntent(screenshotUri, subject, message)
        }

    /**
     * Read when an export task is built and again in paintScreenshotStage, so it must be set
     * before the task is constructed. The chooser sets 1 for Screenshot and 2 for Square, and 0 is
     * restored after each paint.
     */
    private var screenshotMode = 1

    private val cancelListener = DialogInterface.OnCancelListener { dialog ->
        cancelShareTask(dialog)
    }

    /**
     * Guards share() against a second request. Set by beginSharing and cleared by
     * onSharingFinished; the landscape file and link paths never touch it.
     */
    private var sharing = false
    /**
     * Target of dialog cancel and dispose; replaced by each new screenshot share.
     */
    private var currentTask: Task2? = null
    private var pendingPaint = false
    /**
     * Both export paths write here, so each screenshot overwrites the previous one.
     */
    private val screenshotCacheUrl = "cache://yowindow_screenshot.jpg"

    private var progressDialog: AlertDialog? = null
    /**
     * At most one progress dialog exists; a call while one is showing does nothing. Back or
     * outside touch cancels it, which goes through cancelListener to cancel currentTask.
     */
    private fun showProgressDialog() {
        if (progressDialog != null) return

        val builder = AlertDialog
            .Builder(hostActivity)
            .setMessage(LocalizedStrings.translate("Please wait..."))
            .setCancelable(true)
            .setTitle("YoWindow")

        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Runs for every finished task before any intent is built, so the dialog is
     * gone before the chooser opens. The sharing flag is released here.
     */
    private fun onSharingFinished(error: RsError?) {
        dismissProgressDialog()
        sharing = false
        if (error != null) {
            Toast.makeText(
                fragment.activity,
                LocalizedStrings.translate("Error"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Insertion order is the order shown in the chooser. For example, in release mode, in
     * portrait, on a picture landscape the map holds Square, Screenshot, Landscape file. In
     * landscape orientation on a non-picture landscape only Screenshot is left, and share() then
     * skips the chooser.
     */
    private fun makeShareOptions(): LinkedHashMap<String, String> {
        val options = LinkedHashMap<String, String>()
        val orientation = fragment.resources.configuration.orientation

        if (DeviceInfo.isReleaseMode() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            options[ID_SQUARE] = LocalizedStrings.translate("Square")
        }
        options[ID_SCREENSHOT] = LocalizedStrings.translate("Screenshot")

        // Only picture landscapes can be offered as a file; shareLandscapeFile rejects any other
        // type.
        if (fragment.win.androidGlView.screen
                .landscape.requireInfo().mainInfo
                .manifest.type == "picture"
        ) {
            options[ID_FILE] = LocalizedStrings.translate("Landscape file")
        }

        return options
    }

    /**
     * requireActivity throws while the fragment is detached, so the dialog builders and the link
     * listener need an attached fragment.
     */
    private val hostActivity: Activity get() = fragment.requireActivity()

    /**
     * Calling it with no dialog does nothing, so both a finish callback and dispose may call it.
     */
    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    private fun cancelShareTask(di: DialogInterface) {
        // Only startScreenshotTask and shareScreenshot set currentTask. Before the first call it is null and this is
        // a no-op.
        currentTask?.cancel()
    }

    private fun beginSharing() {
        sharing = true
        showProgressDialog()
    }

    /**
     * Builds the option dialog. The landscape and its local status are read once, when the dialog
     * is built, not when an item is tapped. Landscape file uses a file task for local or content
     * URL landscapes and a text link for the rest. The two screenshot items set screenshotMode and
     * then start the same export.
     */
    private fun showShareChooser(options: LinkedHashMap<String, String>) {
        val orientation = fragment.resources.configuration.orientation
        val glView = fragment.win.androidGlView
        val mainInfo = glView.screen
            .landscape.requireInfo().mainInfo
        val landscapeId = checkNotNull(mainInfo.id)
        val isLocal = LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)

        val builder = AlertDialog
            .Builder(fragment.activity)
            .setTitle(LocalizedStrings.translate("Share"))

        // Keys and values come from one LinkedHashMap, so the tapped index i names the same option
        // in both arrays.
        val ids = options.keys.toTypedArray()
        val titles = options.values.toTypedArray<CharSequence>()
        builder.setItems(titles) { _: DialogInterface?, i: Int ->
            val id = ids[i]
            if (ID_FILE == id) {
                if (isLocal) {
                    // This path shows the progress dialog without setting sharing or currentTask.
                    // A file task with no intent just closes the dialog.
                    showProgressDialog()
                    val fileTask = createFileTask(mainInfo)
                    fileTask.onFinishSignal.subscribe {
                        dismissProgressDialog()
                        val intent = fileTask.shareIntent ?: return@subscribe
                        shareLandscapeFile(intent)
                    }
                    fileTask.start()
                } else {
                    shareLandscapeLink(mainInfo)
                }
            } else if (ID_SQUARE == id) {
                screenshotMode = 1
                // Repeats the condition under which Square was offered, so mode 2 is only used in
                // release mode in portrait.
                if (DeviceInfo.isReleaseMode() && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenshotMode = 2
                }
                startScreenshotTask()
            } else if (ID_SCREENSHOT == id) {
                screenshotMode = 1
                startScreenshotTask()
            }
        }
        builder.show()
    }

    /**
     * Wraps an image/jpeg ACTION_SEND carrying the stream URI, subject and text in a chooser.
     * onBeforeNativeWindowOpen runs before launch. The listener calls onAfterNativePopupClosed
     * only when the result's first extra says a native window was open.
     */
    private fun sendShareIntent(uri: Uri, subject: String, message: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.apply {
            type = MIME_TYPE_IMAGE
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, message)
        }

        val initialIntents = ArrayList<Intent>()

        val finalIntent = Intent.createChooser(intent, LocalizedStrings.translate("Share"))
        finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
        p("openSharingScreenshotIntent(), before native-window open")
        fragment.onBeforeNativeWindowOpen()
        val resultController = fragment.activityResultController
        resultController.eventDispatcher.add(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                val nativeWindowWasOpen = value.extras[0] as Boolean
                if (nativeWindowWasOpen) {
                    fragment.onAfterNativePopupClosed()
                }
            }
        })
        resultController.launchFromFragment(fragment, finalIntent)
    }

    /**
     * Used as the paint callback of every export task. It switches the stage into screenshotMode,
     * validates so layout reflects that mode, renders one frame, then resets the mode to 0 for
     * normal drawing.
     */
    private fun paintScreenshotStage() {
        val glView = fragment.win.glView
        val stage = glView.screen
        stage.setScreenshotMode(screenshotMode)
        stage.validate()
        glView.renderer.render()
        stage.setScreenshotMode(0)
    }

    /**
     * Must run on the main thread. It throws for a non-picture landscape or an id starting with
     * http, the same cases the chooser keeps away from this path. The intent is launched as given,
     * with the same native-window listener as the other share paths.
     */
    private fun shareLandscapeFile(intent: Intent) {
        ThreadUtil.assertMainThread()

        val landscapeInfo = fragment.win.androidGlView.screen
            .landscape.requireInfo().mainInfo
        if (landscapeInfo.manifest.type != "picture") {
            throw IllegalStateException("Not a picture")
        }
        val landscapeId = checkNotNull(landscapeInfo.id)
        if (landscapeId.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }

        val resultController = fragment.activityResultController
        resultController.eventDispatcher.add(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                val nativeWindowWasOpen = value.extras[0] as Boolean
                if (nativeWindowWasOpen) {
                    fragment.onAfterNativePopupClosed()
                }
            }
        })
        resultController.launchFromFragment(fragment, intent)
    }

    /**
     * Builds a text/plain share with both plain and HTML bodies pointing at the landscape file on
     * the landscape server. The subject always has the translated app name and Landscape, plus " |
     * name" only when the manifest has a name.
     */
    private fun shareLandscapeLink(landscapeInfo: LandscapeInfo) {
        ThreadUtil.assertMainThread()

        // simple text message
        var subject = "${LocalizedStrings.translate("YoWindow Weather")} | ${LocalizedStrings.translate("Landscape")}"
        val landscapeName = landscapeInfo.manifest.name
        if (landscapeName != null) {
            subject += " | $landscapeName"
        }

        val landscapeId = checkNotNull(landscapeInfo.id)
        val shortLandscapeId = LandscapeServer.getShortId(landscapeId)
        // For a base URL B and short id abc the file link is B/abc/landscape.yla.
        val landscapeUrl = LandscapeServer.getLandscapeBaseUrl() + "/" + shortLandscapeId + "/landscape.yla"

        val message = LocalizedStrings.translate("YoWindow Weather app required to open the landscape.") + "\n" +
                LocalizedStrings.translate("Download YoWindow Weather") + " https://links.example/download\n" +
                LocalizedStrings.translate("Landscape file") + " " + landscapeUrl + "\n        \n"

        // HTML message
        val htmlMessage = """
            ${LocalizedStrings.translate("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.example/download">${LocalizedStrings.translate("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$landscapeUrl">${LocalizedStrings.translate("Landscape file")}</a>
            """.trimIndent()

        val shareText = LocalizedStrings.translate("Share")
        val intent = Intent()
        intent.apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, message)
            putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage)
            type = "text/plain"
            // Keeps any flags already on the intent and adds FLAG_ACTIVITY_NEW_TASK.
            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        val resultController = fragment.activityResultController
        resultController.eventDispatcher.add(object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                val nativeWindowWasOpen = value.extras[0] as Boolean
                if (nativeWindowWasOpen) {
                    fragment.onAfterNativePopupClosed()
                }
            }
        })
        val intent2 = Intent.createChooser(intent, shareText)
        resultController.launchFromFragment(fragment, intent2)
    }

    /**
     * Shares only the screenshot, with the caller's subject and message: no forecast text and no
     * short link. It uses whatever screenshotMode was last set. currentTask is assigned before
     * beginSharing so that cancelling the dialog reaches this task, and start comes last.
     */
    fun shareScreenshot(subject: String, message: String) {
        val task = fragment.win.nativeUi.exportScreenshotTask(
            screenshotCacheUrl, screenshotMode, this::paintScreenshotStage
        )
        task.isFinished2 = true
        task.onFinishCallback = Task2.FinishCallback { event: TaskEvent ->
            val exportTask = event.task as UrlTask
            if (exportTask.isCancelled) {
                onSharingFinished(null)
                return@FinishCallback
            }
            val error = exportTask.error
            onSharingFinished(error)
            if (error != null) return@FinishCallback
            val screenshotPath = checkNotNull(exportTask.url)
            val screenshotUri = Uri.parse(screenshotPath)
            sendShareIntent(screenshotUri, subject, message)
        }
        currentTask = task
        beginSharing()
        task.start()
    }

    /**
     * Adapts the Play services link task to Task2. The listener is bound to hostActivity, so Play
     * services drops it when that activity stops. On success url holds the short link as a string
     * and the task is done; on failure it ends with a generic error.
     */
    inner class ShortLinkTask(private val info: LandscapeInfo) : Task2() {
        private val landscapeId = checkNotNull(info.id)
        // Without a Firebase app (a build without its options) the link fails, so the share keeps the download link.
        private val shortLinkTask = try { createShortLinkTask(landscapeId) } catch (e: IllegalStateException) { Tasks.forException(e) }
        var url: String? = null
        override fun doStart() {
            shortLinkTask
                .addOnCompleteListener(hostActivity, object : OnCompleteListener<ShortDynamicLink> {
                    override fun onComplete(task: Task<ShortDynamicLink>) {
                        // A cancelled task neither finishes nor sets url.
                        if (isCancelled) return
                        if (!task.isSuccessful) {
                            errorFinish(RsError("error", LocalizedStrings.translate("Error")))
                            return
                        }

                        val shortLink = task.result?.shortLink
                        val flowchartLink =
                            if (CoreConfig.debugEnabled) task.result?.previewLink else null
                        url = shortLink.toString()
                        done()
                    }
                })
        }

    }

    /**
     * Composite of three parts: forecast text, screenshot export, and an optional short link. The
     * export is built in init with the current screenshotMode, so the chooser's mode must be set
     * before startScreenshotTask constructs this.
     */
    private inner class ExportLocationScreenshotTask(private val landscapeInfo: LandscapeInfo) : CompositeTask() {
        var linkTask: ShortLinkTask? = null
            private set
        val textTask = ForecastTextTask()
        val screenshotWindow: UrlTask

        init {
            val w = fragment.win.nativeUi.exportScreenshotTask(
                screenshotCacheUrl, screenshotMode, this@ShareController::paintScreenshotStage
            )
            w.isFinished2 = true
            screenshotWindow = w
        }

        /**
         * The link task is added only outside Huawei builds and only for remote or native
         * landscape ids. In every other case linkTask stays null and the finish callback uses the
         * store URL.
         */
        override fun doInit() {
            add(textTask)
            add(screenshotWindow)
            if (AppBuild.storeType != StoreType.HUAWEI) {
                val landscapeId = checkNotNull(landscapeInfo.id)
                if (LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)) {
                    val linkTask = ShortLinkTask(landscapeInfo)
                    add(linkTask, true)
                    this.linkTask = linkTask
                }
            }
        }

        /**
         * Hops to the GL thread to read the scene's moment model, builds the text there, then
         * posts back to the main thread to call done. Cancellation is checked on both threads, so
         * a cancelled task never calls done.
         */
        inner class ForecastTextTask : Task2() {
            var text: String? = null
                private set
            override fun doStart() {
                val w = fragment.win
                (w.glThreadController.post {
                    onWeatherLoaded(this, w)
                })
            }

            private fun onWeatherLoaded(task: ForecastTextTask, win: AndroidWindow) {
                if (task.isCancelled) return
                task.text = task.buildScreenshotText(win.sceneModel.momentModel)
                val threadController = App.mainThreadController
                threadController.post {
                    finishText(task)
                }
            }

            private fun finishText(task: ForecastTextTask) {
                if (task.isCancelled) return
                task.done()
            }

            /**
             * Picks a heading, then adds a weather line. A live clock uses the landscape name.
             * Otherwise it uses a "Today" or "Tomorrow ... (forecast)" phrase, or a date. The date
             * gets a weekday phrase only inside the forecast range; outside it the heading becomes
             * "name, Month day".
             */
            private fun buildScreenshotText(v: MomentModel): String {
                val clock = v.clock
                val location = v.location
                val landscapeInfo = location.requireCurrentInfo()
                // A landscape with no name yields an empty name in every heading.
                val bestName = landscapeInfo.name ?: ""
                var name = bestName
                val todayNow = clock.isLive
                if (!todayNow) {
                    if (clock.isToday()) name = LocalizedStrings.formatString(
                        "Today in {0} (forecast)", bestName
                    ) else if (clock.isTomorrow()) name = LocalizedStrings.formatString(
                        "Tomorrow in {0} (forecast)", bestName
                    ) else {
                        val momentMs = clock.localTimeMs
                        val momentDayMs = clock.getGmt()
                        val month = LocaleDateNames.longMonthNames[TimeUtil.getMonth(momentMs)]
                        val dayOfMonth = TimeUtil.getDayOfMonth(momentMs)
                        val dateName = "$month $dayOfMonth"
                        val range = location.weatherLocation.forecast.getForecastRange()
                        // The range test uses clock.getGmt(), while the month and day names come
                        // from local time.
                        if (range != null && range.contains(momentDayMs)) {
                            // getDayOfWeek is shifted down by one to index longDayNames; getMonth
                            // indexes longMonthNames as is.
                            val dayOfWeek = LocaleDateNames.longDayNames[TimeUtil.getDayOfWeek(momentMs) - 1]
                            name = LocalizedStrings.formatString(
                                "Weather forecast for {0} in {1}", "$dayOfWeek ($dateName)", bestName
                            )
                        } else {
                            name = "$bestName, $dateName"
                        }
                    }
                }

                val w = v.weather
                // Without weather the heading alone is the share text.
                if (!w.hasWeather) {
                    return name
                }
                var text = ""

                // With a temperature and a sky condition, text is the formatted temperature, a
                // comma, then the description.
                val tempSecribed = w.temperature
                if (tempSecribed.isProvided()) {
                    text = "$text${UnitSystems.formatAspectValue("temperature", tempSecribed.value, true)}"
                }

                // weather / temperature section
                if (w.sky.condition.isProvided()) {
                    text += ", "
                    text += WeatherText.describeWeather(w)
                }

                // trimIndent drops the leading and trailing blank lines and the indent, so the
                // result is name, one newline, then text.
                return name + """

                $text
                """.trimIndent()
            }


        }

    }

    /**
     * Must be called on the main thread. A second request while sharing is logged and ignored.
     * With only one option the export starts at once, with no chooser.
     */
    fun share() {
        val threadController = App.mainThreadController
        threadController.checkThread()
        if (sharing) {
            severe("Share requested while sharing, skipped")
            return
        }
        val options = makeShareOptions()
        if (options.size == 1) {
            startScreenshotTask()
        } else {
            showShareChooser(options)
        }
    }

    fun startScreenshotTask() {
        // The progress dialog is up before any lookup, so a failed checkNotNull below leaves
        // sharing set.
        beginSharing()
        val landscapeManager = HostApp.model.locationManager
        val landscapeId = checkNotNull(landscapeManager.selectedId)
        // The selected location id is resolved to the key used to look up the landscape info;
        // there is no landscape info to share if the lookup returns nothing.
        val weatherLocationId =YoModel.landscapeManager.resolveLandscapeIdForLocationId(landscapeId)
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(weatherLocationId))
        val task = ExportLocationScreenshotTask(landscapeInfo)
        // The shared finish callback is attached before start, so even a task that finishes at
        // once reports through it.
        task.onFinishCallback = taskFinishListener
        task.start()
        currentTask = task
    }

    fun requestPaint() {
        pendingPaint = true
    }

    /**
     * When the fragment goes: a running share task is cancelled and its progress dialog closed.
     */
    fun dispose() {
        currentTask?.cancel()
        dismissProgressDialog()
    }

    companion object {
        private const val MIME_TYPE_IMAGE = "image/jpeg"

        private const val ID_SCREENSHOT = "screenshot"
        private const val ID_SQUARE = "square"
        private const val ID_FILE = "file"

        /**
         * Builds a landscape stream bundle through the yo.free.fileprovider authority and wraps it
         * in a chooser from ShareIntentHelper.
         */
        fun createShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            val shareData = ShareIntentHelper.createLandscapeStreamBundle(context, landscapeInfo, "yo.free.fileprovider")
            return ShareIntentHelper.createShareChooser(shareData)
        }

        /**
         * Awaits a short link without blocking. The completion listener runs on the background
         * executor and signals a channel of capacity 1. The coroutine waits on that channel, then
         * reads the result. A failed Play services task throws on result, which is logged, and the
         * Deferred yields null.
         */
        fun fetchShortLinkAsync(landscapeId: String): Deferred<Uri?> {
            return MainScope().async {
                // waits until the dynamic link task completes
                val channel = Channel<Unit>(1)
                val task = createShortLinkTask(landscapeId)
                task.addOnCompleteListener(BackgroundExecutor.executor) {
                    // The task completes once, so the single buffered slot always takes this send.
                    channel.trySend(Unit).getOrThrow()
                }
                channel.receive()
                try {
                    task.result.shortLink
                } catch (e: Exception) {
                    AppLog.logSevereThrowable(e)
                    null
                }
            }
        }

        /**
         * Native landscape ids become a landscape server URL built from their short id; any other
         * id is used as the link unchanged. The returned task is already running; callers attach
         * listeners to it.
         */
        fun createShortLinkTask(landscapeId: String): Task<ShortDynamicLink> {
            var url = landscapeId
            if (LandscapeInfo.isNative(url)) {
                val shortId = NativeLandscapeIds.findShortId(url)
                url = LandscapeServer.getLandscapeBaseUrl() + "/" + shortId
            }
            val shortLinkTask = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(url))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder()
                        .setMinimumVersion(844)
                        .build()
                )
                .setIosParameters(DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").build())
                .buildShortDynamicLink(2)
            return shortLinkTask
        }

        /**
         * Exposes the factory as a static method to Java callers.
         */
        @JvmStatic
        fun createFileTask(landscapeInfo: LandscapeInfo): ShareLandscapeTask {
            return ShareLandscapeTask(landscapeInfo)
        }
    }
}
