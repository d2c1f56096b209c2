package yo.lib.mp.window.edit

import rs.core.RsError
import rs.core.event.FunctionSignal

/**
 * One step of the landscape editor: the EditLandscapeController that shows it sets itself as host,
 * starts it and cancels it when another page takes its place.
 */
abstract class Page {
    lateinit var host: EditLandscapeController

    /**
     * Fires when the page ends by itself, with its error or null; the host then goes on to the next
     * page.
     */
    val onFinish = FunctionSignal<RsError?>()

    var isRunning = false
        private set

    open val showTitle = true
    open val showUpButton = true
    open val isNextButtonRequired = true

    fun start() {
        check(!isRunning) { "Page is running" }
        isRunning = true
        doStart()
    }

    fun cancel() {
        if (!isRunning) return
        isRunning = false
        doFinish()
    }

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }
}
