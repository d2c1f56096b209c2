/*
 * Routes the view model's HTTP through a StubServer by pointing the JVM-wide http.proxyHost and
 * http.proxyPort properties at it, and clears them in tearDown. open() starts the wizard step and
 * pumps the paused main looper until the inference task ends or an error shows, while results
 * collects each result the view model reports. The success test expects a mask of the photo's
 * size; the failure test points the proxy at a closed port.
 */
package yo.lib.mp.window.edit

import android.app.Application
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.lib.mp.bitmap.MpBitmap
import stubs.server.StubServer
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig
import yo.lib.mp.window.WindowBase2.DialogResult

/** The wizard's sky step: the photo goes to the sky mask server and the mask comes back to the wizard. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkyCutoutViewModelTest {
    private lateinit var server: StubServer
    /**
     * One entry per callback, in order; both tests expect exactly one.
     */
    private val results = ArrayList<Pair<DialogResult, MpBitmap?>>()

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // Port 0 lets the system choose a free port, read back with port().
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        ServerConfig.clientId = "test-client"
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        server.stop()
    }

    private fun open(photo: MpBitmap): SkyCutoutViewModel {
        val vm = SkyCutoutViewModel()
        vm.beforeOpenView("landscape", photo, null) { result, mask -> results.add(result to mask) }
        vm.attach()
        // The loop stops when the task is cleared, an error is set or 10 s pass. Each pass runs
        // queued main-thread work and sleeps 20 ms so the background request can progress, and the
        // idle after the loop runs callbacks posted by the last step.
        val deadline = System.currentTimeMillis() + 10_000
        while (vm.inferenceTask != null && vm.lastTaskError.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return vm
    }

    @Test
    fun maskOfThePhotoGoesBackToTheWizard() {
        // A 64x48 JPEG whose first 20 rows hold one color and the rest another.
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 48) for (x in 0 until 64) image.setRGB(x, y, if (y < 20) 0x80B0FF else 0x306020)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()

        val vm = open(MpBitmap(bytes))
        assertNull(vm.lastTaskError.value)
        vm.done()

        val (result, mask) = results.single()
        assertEquals(DialogResult.DONE, result)
        assertEquals(64, checkNotNull(mask).width)
        assertEquals(48, mask.height)
        assertTrue(vm.isFinished)
    }

    @Test
    fun unreachableServerArmsTheRetryAndSkipLeavesNoMask() {
        // use closes the socket at once, leaving a port with no listener, so the proxy connection
        // is refused.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("http.proxyPort", closedPort.toString())
        val vm = open(MpBitmap().also { it.source = ByteArray(16) })

        assertNotNull(vm.lastTaskError.value)
        assertTrue(checkNotNull(vm.autoRepeater).isLoading)
        vm.onSkip()
        assertEquals(listOf(DialogResult.DONE to null), results)
    }
}
