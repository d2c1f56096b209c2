/*
 * Keeps a widget's elapsed-time text current. onPopulateViews writes the text for the weather's
 * update time and arms a one-shot timer. Each tick asks the host to redraw, which is skipped while
 * it is refreshing, and then re-arms the timer for just past the next minute boundary. The tick
 * listener is attached in onRefresh and is detached, with the timer stopped, in onStart and
 * dispose.
 */
package yo.widget

import android.widget.RemoteViews
import rs.core.event.EventListeners
import rs.core.time.RsTimer
import yo.app.R
import yo.core.weather.WeatherText

class UpdateTimeController(host: WidgetController) : WidgetComponent(host) {
    private val tickListener = EventListeners.fromLambda { it: RsTimer -> onTick(host, this, it) }
    private val timer: RsTimer = RsTimer(1000L)

    companion object {

        private fun onTick(controller: WidgetController, component: UpdateTimeController, it: RsTimer) {
            controller.updateIfNotRefreshing()
            component.scheduleTick()
        }
    }

    private fun updateTimeText(views: RemoteViews?) {
        if (views == null) {
            return
        }

        val epochUtc = host.widgetState.momentModel.weather.updateTime.time
        views.setTextViewText(R.id.update_time, WeatherText.formatElapsed(epochUtc))
    }

    private fun scheduleTick() {
        val weather = host.widgetState.momentModel.weather
        // Stopping first leaves at most one pending tick, whichever path calls this.
        timer.stop()

        val difference = WeatherText.ageOfObservation(weather)
        // An age of -1 arms no timer, so ticks stop until the views are populated again.
        if (difference != -1L) {
            // wake up right after the next full minute
            val timeout = 60L - (difference % 60L) + 1L
            // With an age of 125 the timeout is 60 - 5 + 1 = 56, so the delay passed is 56000.
            timer.setDelay(timeout * 1000)
            timer.start()
        }
    }

    override fun onStart() {
        timer.tickEvent.removeListener(tickListener)
        timer.stop()
    }

    override fun onRefresh() {
        timer.tickEvent.addListener(tickListener)
    }

    /**
     * Stops the timer for good, when the widget controller is disposed.
     */
    fun dispose() {
        timer.tickEvent.removeListener(tickListener)
        timer.stop()
    }

    override fun onPopulateViews(views: RemoteViews) {
        updateTimeText(views)
        scheduleTick()
    }
}
