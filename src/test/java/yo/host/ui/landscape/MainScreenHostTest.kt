package yo.host.ui.landscape

import android.graphics.PointF
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import rs.lib.android.ShadowRsAndroidNative
import rs.lib.android.ShadowRsAndroidNativePhysics
import rs.lib.android.bitmap.ShadowTextureUtil
import rs.lib.gl.ShadowGles20
import rs.lib.gl.ShadowGlSurfaceView
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.host.LoadedHostTest
import java.time.Duration

/**
 * Base of the host runs whose screens open from the main screen: the launcher's MainActivity
 * starts (after the host load, with London as home) and its MainFragment is ready, as AppRun
 * starts it.
 */
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = [ShadowTextureUtil::class, ShadowGlSurfaceView::class, ShadowRsAndroidNativePhysics::class, ShadowRsAndroidNative::class, ShadowGles20::class])
abstract class MainScreenHostTest : LoadedHostTest() {
    protected lateinit var main: MainActivity
    protected lateinit var mainController: ActivityController<MainActivity>

    /** The main screen once the app is ready on it. */
    protected fun startMainScreen(): MainFragment {
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        mainController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        main = mainController.get()
        settle { (main.currentFragment as? MainFragment)?.isAppReady == true }
        return main.currentFragment as MainFragment
    }

    /** A finger down at the first point (px on the GL view), moved through the others and up at the last, as AppRun's drag. */
    protected fun touchGl(vararg points: PointF) {
        val surface = checkNotNull(glView(main.window.decorView))
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0).also { surface.dispatchTouchEvent(it) }.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }

    private fun glView(v: View): View? = v as? GLSurfaceView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { glView(g.getChildAt(it)) } }

    /** Runs the main looper with its clock and real time (the GL thread's) until done, 60 s at most. */
    protected fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue("did not finish", done())
    }
}
