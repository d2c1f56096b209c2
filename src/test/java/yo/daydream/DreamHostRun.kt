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
import yo.host.LoadedHostTest

/** The screensaver as the system starts it: bound, attached to its window token, it fills its window. */
class DreamHostRun : LoadedHostTest() {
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
        Robolectric.buildActivity(DreamActivity::class.java, activityIntent).setup()
        waitFor { started }
        // The landscape window is built on the view the dream shows in its window.
        val window = ReflectionHelpers.getField<DaydreamWindow>(dream, "window")
        assertTrue(views(dream.window.decorView).contains(window.androidView))
    }
}
