package yo.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import rs.core.Platform
import rs.lib.android.ShadowRsAndroidNative
import rs.lib.android.ShadowRsAndroidNativePhysics
import rs.lib.android.bitmap.ShadowBitmapUtil
import rs.lib.android.bitmap.ShadowTextureUtil
import rs.lib.gl.ShadowGlSurfaceView
import rs.lib.gl.ShadowGles20
import yo.core.options.PrefsStore
import yo.host.map.ShadowMapsModule
import yo.host.map.ShadowPlayServicesAvailability
import yo.lib.mp.model.YoRemoteConfig
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the app as a phone would, for a person to look at: the manifest's application, then the
 * launcher activity (or -Dapp.activity, or an intent from -Dapp.action, -Dapp.data and
 * -Dapp.extras) driven to resumed, then the steps of -Dapp.steps, each followed by a screenshot
 * (PNG under -Dapp.out, default target/app-run) and the texts on screen. Surefire skips this class
 * unless it is named: mvn -B test -Dtest=AppRun -Dapp.steps="click:Settings;wait:1000;back"
 *
 * Steps, separated by ';': click:TARGET, type:TARGET=TEXT, drag:FROM=DX,DY, back, menu, wait:MS, pick:PATH. A
 * TARGET is @id/name or a text shown on screen; where no Android view matches, click taps the main
 * screen's GL object of that name or showing that text (a down and an up on the GL surface view at
 * its centre). drag moves a finger on the GL view from FROM (a GL object, or X,Y in dp) by DX,DY dp.
 * pick answers the system's documents picker (LocalDocuments) with a file or folder under -Dapp.documents.
 * Extras: key=value,key:b=true,key:i=5,key:l=5 (string, boolean, int, long). -Dapp.server=HOST:PORT
 * points the app at the local stand-in server there.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = [ShadowTextureUtil::class, ShadowGlSurfaceView::class, ShadowRsAndroidNativePhysics::class, ShadowRsAndroidNative::class, ShadowGles20::class, ShadowBitmapUtil::class, ShadowPlayServicesAvailability::class, ShadowMapsModule::class, ShadowQuery::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppRun {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    /** The intent each activity was started with, as its starter recorded it (the result goes back by it). */
    private val requests = HashMap<ActivityController<out Activity>, Intent>()
    private val out = File(System.getProperty("app.out") ?: "target/app-run")
    private var shot = 0
    /** The documents picker's request while the picker (LocalDocuments' stand-in) is open. */
    private var picker: Intent? = null

    @Test
    fun run() {
        System.getProperty("app.server")?.let { pointAt(it) }
        System.getProperty("app.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        out.mkdirs()
        if (System.getProperty("app.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        // On a device WorkManager starts through its startup provider; Robolectric runs no initializer.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        LocalDocuments.install(File(System.getProperty("app.documents") ?: "target/app-documents"))
        launch(startIntent())
        settle(2000)
        report("start")
        val steps = (System.getProperty("app.steps") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val name = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            when (name) {
                "click" -> click(arg)
                "drag" -> drag(arg.substringBefore('='), arg.substringAfter('=', "0,0"))
                "type" -> type(arg.substringBefore('='), arg.substringAfter('=', ""))
                "back" -> key(KeyEvent.KEYCODE_BACK)
                "menu" -> key(KeyEvent.KEYCODE_MENU)
                "wait" -> settle(arg.toLong())
                "pick" -> pick(arg)
                else -> println("unknown step: $step")
            }
            settle(500)
            report(step)
        }
    }

    /**
     * Before the application starts (it starts on first use): every http and https request goes
     * through the server as a proxy, so no real host is reached; remote config makes server URLs
     * http:// (HTTPS counts as stable only from this SDK level on) and names the stand-in's radar
     * gateway and account. The debug server choice, which needs the application's preferences,
     * then sets the root domain before the first activity starts.
     */
    private fun pointAt(server: String) {
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", server.substringBefore(':'))
            System.setProperty("$scheme.proxyPort", server.substringAfter(':', "80"))
        }
        mapOf(YoRemoteConfig.HTTPS_STABLE_SINCE_ANDROID_API to "10000",
            "foreca_radar_base_url" to "http://radar.weatherapp.example/",
            YoRemoteConfig.FORECA_RADAR_LOGIN to "stub-radar-user",
            YoRemoteConfig.FORECA_RADAR_PASSWORD to "stub-radar-password",
            YoRemoteConfig.FORECA_RADAR_ENABLED to "true",
        ).forEach { (key, value) -> System.setProperty("remoteconfig.$key", value) }
        Platform.attachContext(app)
        PrefsStore.setUserRootDomain("weatherapp.example")
    }

    private fun startIntent(): Intent {
        val action = System.getProperty("app.action")
        val activity = System.getProperty("app.activity")
        val intent = when {
            activity != null -> Intent().setComponent(ComponentName(app.packageName, activity))
            action != null -> Intent(action)
            else -> checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher activity" }
        }
        if (action != null) intent.action = action
        System.getProperty("app.data")?.let { intent.setDataAndType(Uri.parse(it), System.getProperty("app.type")) }
        for (extra in (System.getProperty("app.extras") ?: "").split(',').filter { it.contains('=') }) {
            val key = extra.substringBefore('=')
            val value = extra.substringAfter('=')
            when (key.substringAfter(':', "")) {
                "b" -> intent.putExtra(key.substringBefore(':'), value.toBoolean())
                "i" -> intent.putExtra(key.substringBefore(':'), value.toInt())
                "l" -> intent.putExtra(key.substringBefore(':'), value.toLong())
                else -> intent.putExtra(key, value)
            }
        }
        if (intent.component == null) {
            val info = checkNotNull(app.packageManager.resolveActivity(intent, 0)) { "no activity for $intent" }
            intent.component = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
        }
        return intent
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, request: Intent = intent) {
        println("starting ${intent.component?.className}: $intent ${intent.extras ?: ""}")
        stack.lastOrNull()?.pause()?.stop()
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent)
        stack.add(controller)
        requests[controller] = request
        controller.setup()
    }

    /** Runs the main looper for ms of clock and real time, then follows started and finished activities. */
    private fun settle(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        runOnlineWork()
        followActivities()
    }

    /** The phone is online: work that waits only for the network runs (the test driver meets that constraint for it). */
    private fun runOnlineWork() {
        val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val waiting = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        waiting.filter { it.constraints == online }.forEach { WorkManagerTestInitHelper.getTestDriver(app)?.setAllConstraintsMet(it.id) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun followActivities() {
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: stack.lastOrNull()?.let { shadowOf(it.get()).nextStartedActivity }
            if (started != null) {
                val info = app.packageManager.resolveActivity(started, 0)
                if (LocalDocuments.isPicker(started)) {
                    println("the documents picker (stand-in) is open: pick:PATH answers it with a path under ${LocalDocuments.root}, pick: cancels")
                    picker = started
                    stack.last().pause().stop()
                    continue
                }
                if (info == null || info.activityInfo.packageName != app.packageName) {
                    println("started outside the app: $started")
                    continue
                }
                launch(Intent(started).setComponent(ComponentName(info.activityInfo.packageName, info.activityInfo.name)), started)
                shadowOf(Looper.getMainLooper()).idle()
                continue
            }
            val top = stack.lastOrNull() ?: return
            if (!top.get().isFinishing || stack.size == 1) return
            println("finished ${top.get().javaClass.name}")
            val result = shadowOf(top.get())
            top.pause().stop().destroy()
            stack.removeAt(stack.size - 1)
            val previous = stack.last()
            shadowOf(previous.get()).receiveResult(requests.remove(top) ?: top.intent, result.resultCode, result.resultIntent)
            previous.restart().start().resume()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The user picks PATH (under the documents' root) in the open documents picker, or cancels it (no PATH). */
    private fun pick(path: String) {
        val request = picker ?: return println("no documents picker open")
        picker = null
        val top = stack.last()
        if (path.isEmpty()) shadowOf(top.get()).receiveResult(request, Activity.RESULT_CANCELED, null)
        else shadowOf(top.get()).receiveResult(request, Activity.RESULT_OK, LocalDocuments.pick(request, path))
        top.restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun roots(): List<Pair<View, WindowManager.LayoutParams>> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        fun <T> field(name: String): List<T> {
            val f = global.getDeclaredField(name)
            f.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            return ArrayList(f.get(instance) as List<T>)
        }
        val views = field<View>("mViews")
        val params = field<WindowManager.LayoutParams>("mParams")
        return views.zip(params).filter { it.first.isShown }
    }

    private fun find(target: String): View? {
        val views = roots().reversed().flatMap { all(it.first) }.filter { it.isShown }
        if (target.startsWith("@id/") || target.startsWith("id/")) {
            val name = target.substringAfter("id/")
            val ids = listOf(app.packageName, "android").map { app.resources.getIdentifier(name, "id", it) }.filter { it != 0 }
            return views.firstOrNull { it.id in ids }
        }
        return views.firstOrNull { (it as? TextView)?.text?.toString() == target || (it as? TextView)?.hint?.toString() == target || it.contentDescription?.toString() == target }
            ?: views.firstOrNull { (it as? TextView)?.text?.toString()?.contains(target, true) == true }
    }

    private fun all(view: View): List<View> {
        val list = arrayListOf(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) list.addAll(all(view.getChildAt(i)))
        return list
    }

    private fun click(target: String) {
        var view: View? = find(target) ?: return glPoint(target)?.let { touch(listOf(it, it)) } ?: println("not found: $target")
        while (view != null) {
            val parent = view.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(view)
                parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
                return
            }
            if (view.isClickable) {
                view.performClick()
                return
            }
            view = parent as? View
        }
        println("not clickable: $target")
    }

    private fun type(target: String, text: String) {
        val view = find(target)
        if (view !is EditText) return println("no text field: $target")
        view.requestFocus()
        view.setText(text)
    }

    private fun key(code: Int) {
        val root = roots().lastOrNull()?.first ?: return
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun report(step: String) {
        val windows = roots()
        val activity = stack.lastOrNull()?.get()
        val file = File(out, "%02d-%s.png".format(shot++, step.replace(Regex("[^A-Za-z0-9]+"), "_").take(40)))
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val screen = Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        for ((view, params) in windows) {
            val place = Rect()
            Gravity.apply(if (params.gravity == 0) Gravity.TOP or Gravity.START else params.gravity,
                view.width, view.height, screen, params.x, params.y, place)
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== after '$step': ${activity?.javaClass?.name}${if (activity?.isFinishing == true) " (finishing)" else ""}, screenshot $file")
        for ((root, _) in windows) {
            for (view in all(root).filter { it.isShown }) {
                val id = if (view.id > 0) runCatching { " @id/" + app.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
                when {
                    view is EditText -> println("  [${view.text.ifEmpty { view.hint ?: "" }}]$id")
                    view is TextView && view.text.isNotEmpty() -> println("  ${view.text}$id")
                    view.isClickable && id.isNotEmpty() && view !is ViewGroup -> println("  <button>$id")
                }
            }
        }
        // The main and TV screens are drawn by GL, which draws nothing here: their texts are read from the stage.
        val window = glWindow() ?: return
        runCatching { onGl(window) { window.glView.screen.landscapeController.getNest().landscape.info?.id } }.getOrNull()?.let { println("  landscape shown: $it (GL)") }
        runCatching { onGl(window) { glTexts(window.glView.stage) } }.onFailure { println("  GL stage not read: $it") }
            .getOrNull()?.forEach { println("  $it (GL)") }
    }

    /** The window of the main or TV screen (its fragment's "win") while its GL runs. */
    private fun glWindow(): yo.lib.mp.window.YoWindow? {
        val fragments = (stack.lastOrNull()?.get() as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.let { fragmentsOf(it) } ?: emptyList()
        return fragments.filter { it.isAdded }.firstNotNullOfOrNull { f ->
            runCatching { f.javaClass.getDeclaredField("win").apply { isAccessible = true }.get(f) as? yo.lib.mp.window.YoWindow }.getOrNull()
        }?.takeIf { it.isGlActive }
    }

    private fun fragmentsOf(manager: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
        manager.fragments.flatMap { listOf(it) + if (it.isAdded) fragmentsOf(it.childFragmentManager) else emptyList() }

    /** Runs block on the window's GL thread, where its stage lives, while the main looper runs. */
    private fun <T> onGl(window: yo.lib.mp.window.YoWindow, block: () -> T): T {
        val result = AtomicReference<Result<T>>()
        window.glThreadController.post { result.set(runCatching(block)) }
        val end = System.currentTimeMillis() + 10000
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return checkNotNull(result.get()) { "the GL thread does not answer" }.getOrThrow()
    }

    /** The centre, in the GL view, of the first shown GL object named target, else showing target as its text. */
    private fun glPoint(target: String): PointF? {
        val window = glWindow() ?: return null
        return onGl(window) {
            val shown = glObjects(window.glView.stage)
            val texts = shown.filterIsInstance<rs.lib.mp.pixi.font.TextField>()
            val found = shown.firstOrNull { it.name == target } ?: texts.firstOrNull { it.text == target }
                ?: texts.firstOrNull { it.text.contains(target, true) } ?: return@onGl null
            val bounds = found.rectLocalToGlobal(found.hitRect ?: rs.lib.mp.pixi.DisplayUtils.getBounds(found))
            PointF(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2)
        }
    }

    /** The shown objects of the stage, in its order. */
    private fun glObjects(root: rs.lib.mp.pixi.DisplayObject, out: MutableList<rs.lib.mp.pixi.DisplayObject> = ArrayList()): List<rs.lib.mp.pixi.DisplayObject> {
        if (!root.isVisible) return out
        out.add(root)
        if (root is rs.lib.mp.pixi.DisplayObjectContainer) for (child in root.children.toList()) glObjects(child, out)
        return out
    }

    /** A finger moved from FROM (a GL object or X,Y in dp) by DX,DY dp across the GL view, in ten moves. */
    private fun drag(from: String, by: String) {
        val density = app.resources.displayMetrics.density
        val numbers = from.split(',').mapNotNull { it.trim().toFloatOrNull() }
        val start = if (numbers.size == 2) PointF(numbers[0] * density, numbers[1] * density) else glPoint(from) ?: return println("not found: $from")
        val (dx, dy) = by.split(',').map { it.trim().toFloat() * density }
        touch((0..10).map { PointF(start.x + dx * it / 10, start.y + dy * it / 10) })
    }

    /** A finger down at the first point, moved through the others and up at the last, dispatched to the shown GL surface view. */
    private fun touch(points: List<PointF>) {
        val surface = roots().reversed().flatMap { all(it.first) }.firstOrNull { it is GLSurfaceView && it.isShown } ?: return println("no GL view")
        val location = IntArray(2).also { surface.getLocationOnScreen(it) }
        println("touch on the GL view at ${points.first().let { "(${it.x + location[0]}, ${it.y + location[1]})" }} on screen")
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, point ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point.x, point.y, 0)
            surface.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }

    private fun glTexts(root: rs.lib.mp.pixi.DisplayObject) =
        glObjects(root).filterIsInstance<rs.lib.mp.pixi.font.TextField>().map { it.text }.filter { it.isNotBlank() }
}
