/*
 * Tests the sound classes on Robolectric's SoundPool and MediaPlayer shadows: a pool plays a
 * sample only after the shadow reports its path loaded, and a streamed sound follows the pause
 * flag and the manager's volume and stop calls. newPool idles the main looper after creating the
 * pool and again after enabling it, while newPoolOnThisThread does neither, for use on another
 * thread whose looper the test does not idle.
 */
package rs.lib.android.sound

import android.app.Application
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.lib.mp.sound.SoundPoolFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SoundTest {
    private val manager = AudioSoundManager(RuntimeEnvironment.getApplication(), "sound")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun newPoolOnThisThread(): SoundPoolManager = (SoundPoolFactory.create(manager) as SoundPoolManager).also { it.setEnabled(true) }

    private fun newPool(): SoundPoolManager {
        val pool = SoundPoolFactory.create(manager) as SoundPoolManager
        idle()
        pool.setEnabled(true)
        idle()
        return pool
    }

    @Test
    fun poolPlaysSampleOnceLoadedWithPanAndVolume() {
        val pool = newPool()
        val path = "/sdcard/thunder.ogg"
        pool.play(path, 0.5f, 2f, 0)
        idle()
        val shadowPool = shadowOf(pool.soundPool)
        // The play waits for the load, so nothing has played yet.
        assertFalse(shadowPool.wasPathPlayed(path))

        shadowPool.notifyPathLoaded(path, true)
        idle()
        val playback = shadowPool.getPathPlaybacks(path).single()
        // pan 2 is clamped to 1: all of the volume goes right, doubled as updateVolume does
        assertEquals(0f, playback.leftVolume, 0.001f)
        assertEquals(1f, playback.rightVolume, 0.001f)
        assertEquals(0, playback.loop)

        // the loaded sound is reused; a sound that plays once plays again on the next play
        pool.play(path, 1f, 0f, 0)
        idle()
        assertEquals(2, shadowPool.getPathPlaybacks(path).size)

        // the stream stops at master volume 0 and starts again above it
        manager.setVolume(0f)
        idle()
        manager.setVolume(1f)
        idle()
        assertEquals(3, shadowPool.getPathPlaybacks(path).size)
    }

    @Test
    fun aPoolMadeOnALandscapesThreadPlaysFromThere() {
        // A landscape makes its pools and plays them on the GL thread; the samples load on the main thread.
        val gl = HandlerThread("GL").apply { start() }
        val path = "/sdcard/rooster.ogg"
        val made = CompletableFuture<SoundPoolManager>()
        Handler(gl.looper).post {
            // The GL thread gets its own controller before the pool is made there. A failure
            // completes the future exceptionally and returns, so get throws instead of waiting out
            // the 5 s.
            ThreadControllers.register(HandlerThreadController(Handler(gl.looper)), gl)
            made.complete(runCatching { newPoolOnThisThread().also { it.play(path, 1f, 0f, 0) } }.getOrElse { made.completeExceptionally(it); return@post })
        }
        val pool = made.get(5, TimeUnit.SECONDS)
        // The load runs on the main looper, so the test idles it before and after notifying the
        // load.
        idle()
        shadowOf(pool.soundPool).notifyPathLoaded(path, true)
        idle()
        assertTrue(shadowOf(pool.soundPool).wasPathPlayed(path))
        // Ends the GL thread once its queued work is done.
        gl.quitSafely()
    }

    @Test
    fun failedLoadPlaysNothing() {
        val pool = newPool()
        val path = "/sdcard/broken.ogg"
        pool.play(path, 1f, 0f, 0)
        idle()
        val shadowPool = shadowOf(pool.soundPool)
        // A failed load leaves the queued play unplayed.
        shadowPool.notifyPathLoaded(path, false)
        idle()
        assertFalse(shadowPool.wasPathPlayed(path))
    }

    @Test
    fun streamedSoundPlaysWhileActiveEnabledAndAudible() {
        val path = "/sdcard/rain.ogg"
        // Gives the path a 5000 ms duration so the shadow player can prepare it; the create
        // listener keeps the player that the sound makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 0))
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        val sound = manager.createSound(path)
        idle()
        sound.setLooping(true)
        sound.play()
        idle()
        val shadow = Shadow.extract<ShadowMediaPlayer>(player)
        assertTrue(sound.isPlaying)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.state)
        assertTrue(player!!.isLooping)

        // Pausing moves the player to PAUSED; volume 0 stops playback and 0.5 starts it again.
        sound.isPaused = true
        assertFalse(sound.isPlaying)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.state)
        sound.isPaused = false
        assertTrue(sound.isPlaying)

        manager.setVolume(0f)
        assertFalse(sound.isPlaying)
        manager.setVolume(0.5f)
        assertTrue(sound.isPlaying)
        // The options screen's preview ends through its manager.
        manager.stop()
        assertFalse(sound.isPlaying)
        sound.dispose()
    }
}
