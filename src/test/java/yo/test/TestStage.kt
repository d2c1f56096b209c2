package yo.test

import android.os.Handler
import rs.core.CoreRunnable
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.StageRenderer
import rs.lib.thread.ThreadDispatcher
import yo.lib.mp.gl.core.YoStage

/**
 * The GL thread on the test's thread: work posted from other threads is queued as the GL view
 * queues it, and the frame's delayed calls and events run at each tick.
 */
class TestGlThread(private val handler: Handler) : ThreadDispatcher() {
    override fun postTask(lambda: () -> Unit) {
        if (isCurrentThread) lambda() else handler.post { lambda() }
    }

    override fun postRunnable(runnable: CoreRunnable) {
        handler.post { runnable.run() }
    }
}

/** A renderer on [TestGlThread] with the app's stage; it draws nothing. */
class TestStageRenderer(gl: TestGlThread) : StageRenderer("app") {
    override fun createTextureManager() = MpTextureManager(this)
    override fun initialize() {}
    override fun shouldDraw() = false

    init {
        threadController = gl
        stage = YoStage(this)
    }
}
