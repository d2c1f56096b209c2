package rs.lib.gl

import android.opengl.GLSurfaceView
import rs.core.CoreRunnable
import rs.lib.thread.ThreadDispatcher

/**
 * Runs posted work on the view's GL thread through queueEvent, so it runs only when that thread
 * handles its queue.
 */
class GlThreadController(private val view: GLSurfaceView): ThreadDispatcher() {

    /**
     * Both post methods wrap the work so that a failure pauses this controller. postLater queues
     * from any thread (the main thread too); postTask runs at once on the GL thread.
     */
    override fun postLater(lambda: () -> Unit) {
        view.queueEvent(object: java.lang.Runnable{

            override fun run() {
                runLambdaSafely(lambda)
            }
        })
    }

    override fun postRunnable(runnable: CoreRunnable) {
        view.queueEvent(object: java.lang.Runnable{

            override fun run() {
                runRunnableSafely(runnable)
            }
        })
    }


    private fun runRunnableSafely(runnable: CoreRunnable) {
        try {
            runnable.run()
        }
        catch (e: Exception) {
            // a failing task pauses the controller before the exception is rethrown
            setPaused(true)
            throw(e)
        }
    }

    private fun runLambdaSafely(lambda: () -> Unit) {
        try {
            lambda()
        }
        catch (e: Exception) {
            // a failing task pauses the controller before the exception is rethrown
            setPaused(true)
            throw(e)
        }
    }
}
