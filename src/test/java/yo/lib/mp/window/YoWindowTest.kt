package yo.lib.mp.window

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YoWindowTest {
    @Test
    fun nativeWindowsOverTheWindowAreCountedUntilClosed() {
        val window = object : YoWindow("app") {
            override fun createNativePopupAdController() = error("no ads here")
            override fun createBannerController() = error("no ads here")
            override fun createBugReportSender() = error("no reports here")
        }
        val seen = ArrayList<String>()
        window.nativeOpenedEvent.add { seen.add("opened:${window.hasOpenNativeWindows()}") }
        window.nativeClosedEvent.add { seen.add("closed:${window.hasOpenNativeWindows()}") }
        window.setChildWindowCount(1)
        window.pauseForNativeWindow()
        window.resumeAfterNativeWindow()
        assertTrue(window.hasOpenNativeWindows())
        window.resumeAfterNativeWindow()
        assertFalse(window.hasOpenNativeWindows())
        assertEquals(listOf("opened:true", "closed:true", "closed:false"), seen)
        assertTrue(runCatching { window.resumeAfterNativeWindow() }.isFailure)
    }

    @Test
    fun finishedPreloadMakesTheAppReadyUnlessTheWindowIsGone() {
        val window = object : YoWindow("app") {
            override fun createNativePopupAdController() = error("no ads here")
            override fun createBannerController() = error("no ads here")
            override fun createBugReportSender() = error("no reports here")
        }
        var ready = 0
        window.onAppReady.add { ready++ }
        window.onPreloadFinished()
        assertEquals(1, ready)
        window.dispose()
        window.onPreloadFinished()
        assertEquals(1, ready)
    }
}
