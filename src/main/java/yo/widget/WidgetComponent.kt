/*
 * Template base for widget parts: start sets active before calling onStart, while refresh and
 * populateViews forward straight to the subclass hooks.
 */
package yo.widget

import android.widget.RemoteViews

abstract class WidgetComponent(protected val host: WidgetController) {
    protected var active : Boolean = false

    fun start() {
        active = true
        onStart()
    }

    protected abstract fun onStart()

    fun refresh() {
        onRefresh()
    }

    protected abstract fun onRefresh()

    fun populateViews(views: RemoteViews) {
        onPopulateViews(views)
    }

    protected abstract fun onPopulateViews(views: RemoteViews)
}
