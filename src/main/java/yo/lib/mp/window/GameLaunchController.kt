/*
 * Runs one TaskSequence as a game on a GL screen view and restores the window when it completes.
 * startGame adds the sequence to the screen, hides the extra banner and popup ads, starts it, and
 * posts a GL task that sets `stopped` to true and fires readySignal. When the game's
 * completionEvent fires, startedListener turns the banner and popup ads back on, hands
 * disposeAction to whenTasksDone, and posts a GL task that clears `stopped` and fires readySignal
 * again. requestStop asks the view's clock to stop a running game, and only one game is held at a
 * time.
 */
package yo.lib.mp.window

import rs.core.App
import rs.core.event.EventListener
import rs.core.event.FunctionSignal
import rs.core.severe
import yo.lib.mp.gl.game.TaskSequence
import yo.lib.mp.gl.view.GlScreenView

class GameLaunchController(val view: GlScreenView) {
    /**
     * Set by startGame and cleared only by disposeGame, so it stays non-null from launch until
     * disposal.
     */
    var game: TaskSequence? = null
        private set
    /**
     * True from the GL task posted by startGame until markStopped clears it after completion;
     * startGame refuses while it is true.
     */
    var stopped = false
    /**
     * Fired twice per game: once after launch and once after completion, each time from a GL
     * thread task.
     */
    val readySignal = FunctionSignal<Any?>()
    private val startedListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The banner is an Android view: its visibility changes on the main thread.
            App.mainThread().post { view.window.bannerController.isVisibleExtra = true }
            view.window.isPopupAdEnabled = true
            // The game is still set here because disposeGame runs only later, through
            // whenTasksDone.
            val currentGame = game ?: throw IllegalStateException("Required value was null.")
            currentGame.whenTasksDone(this@GameLaunchController.disposeAction)
            val glThread = App.glThread
            glThread.postTask { markStopped() }
        }
    }

    private val disposeAction = { disposeGame() }

    private fun markStopped() {
        stopped = false
        readySignal.fire(null)
    }

    /**
     * Returns false without posting anything when the renderer is not running; otherwise posts the
     * stop to the clock and returns the current `stopped` value, read before the posted task runs.
     */
    fun requestStop(): Boolean {
        val glThread = App.glThread
        glThread.start()
        if (!view.renderer.isRunning) return false

        view.clock.post { stopGameIfNeeded() }
        if (stopped) return true
        return false
    }

    private fun stopGameIfNeeded() {
        // Once the renderer has finished, the game is left alone.
        if (view.renderer.isFinished) return
        val game = this@GameLaunchController.game
        if (game != null && !game.stopped) {
            game.stop()
        }
    }

    private fun disposeGame() {
        view.screen.removeGame()
        val currentGame = game ?: throw IllegalStateException("Required value was null.")
        currentGame.dispose()
        game = null
    }

    fun startGame(game: TaskSequence) {
        // Drops clock tasks still pending, such as a queued stopGameIfNeeded, before the new game
        // is checked and set.
        view.clock.cancelPending()
        if (this.game != null || stopped) {
            severe("Game is not null")
            return
        }
        this.game = game
        val screen = view.screen
        App.mainThread().post { view.window.bannerController.isVisibleExtra = false }
        view.window.isPopupAdEnabled = false
        screen.addGame(game)
        // The listener is attached before start(), and it restores the ads and schedules disposal
        // of this game.
        game.completionEvent.addDynamicListener(startedListener)
        game.start()
        view.renderer.requestRender()
        val glThread = App.glThread
        glThread.postTask {
            stopped = true
            readySignal.fire(null)
        }
    }

}
