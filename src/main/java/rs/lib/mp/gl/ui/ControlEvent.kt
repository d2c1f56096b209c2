/*
 * Event that carries the UiControl it concerns, typed "rsControl".
 */
package rs.lib.mp.gl.ui

import rs.core.event.Event

class ControlEvent(val control: UiControl) : Event("rsControl") {
}
