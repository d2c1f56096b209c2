package yo.lib.mp.model.server.ml

import android.app.Application
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import stubs.server.StubServer
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig

/** A photo sent to the stand-in sky mask server comes back as a mask of the same size. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SkyMaskInferenceServerTaskTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // Port 0 lets the server choose a free port, which the proxy port property then uses.
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        ServerConfig.clientId = "test-client"
        // A loaded model's remote config switches the servers to https; the stub server speaks http.
        ServerConfig.protocolPrefix = "http://"
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        server.stop()
    }

    @Test
    fun photoComesBackAsAMask() {
        // A 64 × 48 RGB image: rows 0–19 get one colour and rows 20–47 another.
        val photo = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 48) for (x in 0 until 64) photo.setRGB(x, y, if (y < 20) 0x80B0FF else 0x306020)
        // The image is encoded as JPEG bytes, which is what the task sends.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(photo, "jpg", it) }.toByteArray()

        val task = SkyMaskInferenceServerTask(bytes)
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // If the task did not finish within the deadline, it is not successful and the test fails
        // here.
        assertTrue(task.isSuccess)
        // checkNotNull fails if no mask bytes came back. ImageIO then decodes the bytes so the
        // width and height can be compared with 64 and 48.
        val mask = ImageIO.read(ByteArrayInputStream(checkNotNull(task.maskByteArray)))
        assertEquals(64, mask.width)
        assertEquals(48, mask.height)
    }
}
