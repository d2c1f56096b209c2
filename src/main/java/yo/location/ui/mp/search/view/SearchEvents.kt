/*
 * Holds one signal per user action on a location row. Holders call press, toggle, select, action
 * or remove, and each fires its own signal to whatever listeners are attached.
 */
package yo.location.ui.mp.search.view

import android.view.View

import rs.core.event.FunctionSignal

import yo.location.ui.mp.search.LocationItem

class SearchEvents {
    val pressEvent = FunctionSignal<PressEvent>()
    val toggleEvent = FunctionSignal<LocationItem>()
    val actionEvent = FunctionSignal<LocationItem>()
    val selectEvent = FunctionSignal<LocationItem>()
    val removeEvent = FunctionSignal<LocationItem>()

    /**
     * Detaches every listener from all five signals; later calls still fire but reach no one.
     */
    fun clearEvents() {
        toggleEvent.removeAll()
        actionEvent.removeAll()
        pressEvent.removeAll()
        selectEvent.removeAll()
        removeEvent.removeAll()
    }

    fun remove(item: LocationItem) {
        removeEvent.fire(item)
    }

    fun toggle(item: LocationItem) {
        toggleEvent.fire(item)
    }

    fun select(item: LocationItem) {
        selectEvent.fire(item)
    }

    fun action(item: LocationItem) {
        actionEvent.fire(item)
    }

    fun press(view: View, item: LocationItem) {
        pressEvent.fire(PressEvent(view, item))
    }
}
