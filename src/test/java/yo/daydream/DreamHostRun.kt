package yo.daydream

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IRemoteCallback
import android.service.dreams.DreamActivity
import android.service.dreams.DreamService
import android.service.dreams.IDreamManager
import android.service.dreams.IDreamService
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import yo.app.R
import yo.host.ui.landscape.MainScreenHostTest

/**
 * The screensaver as the system starts it in a process that has just started (no host load before
 * the bind): bound, attached to its window token, it fills its window with the landscape and the
 * home's weather; detached, it stops. Its settings open.
 */
class DreamHostRun : MainScreenHostTest() {
    override val loadsFirst = false

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun theDreamCreatesItsWindow() {
        val dream = Robolectric.buildService(YoDreamService::class.java).create().get()
        val system = IDreamService.Stub.asInterface(dream.onBind(Intent(DreamService.SERVICE_INTERFACE)))
        // The dream manager, a system service Robolectric does not have, starts the dream's
        // activity with the intent the dream hands it; here that activity is built from it.
        var activityIntent: Intent? = null
        val manager = Proxy.newProxyInstance(IDreamManager::class.java.classLoader, arrayOf(IDreamManager::class.java)) { _, method, args ->
            if (method.name == "startDreamActivity") activityIntent = args[0] as Intent
            null
        }
        ReflectionHelpers.setField(dream, "mDreamManager", manager)
        var started = false
        system.attach(Binder(), false, false, object : IRemoteCallback.Stub() {
            override fun sendResult(data: Bundle?) { started = true }
        })
        waitFor { activityIntent != null }
        val activity = Robolectric.buildActivity(DreamActivity::class.java, activityIntent).setup()
        waitFor { started }
        // The landscape window is built on the view the dream shows in its window.
        val window = ReflectionHelpers.getField<DaydreamWindow>(dream, "window")
        assertTrue(views(dream.window.decorView).contains(window.androidView))
        settle { window.preloadTask?.isFinished == true && window.sceneModel.location.resolvedId == HOME }
        settle { window.sceneModel.location.weatherLocation.current.weatherData.temperature.isProvided() }
        // The dream ends: its activity finishes, as the system then destroys it.
        system.detach()
        settle { window.isStopped && activity.get().isFinishing }
        activity.pause().stop().destroy()
        settle { window.isDestroyed }
        // Its settings, as the system's screensaver settings open them: every row draws (the Sound
        // row's slider too).
        val settings = Robolectric.buildActivity(DreamSettingsActivity::class.java).setup().get()
        settle { settings.findViewById<View>(R.id.seekBar) != null }
    }
}
