/*
 * Event carrying the pressed view and its search item.
 */
package yo.location.ui.mp.search.view

import android.view.View

import rs.core.event.Event

import yo.location.ui.mp.search.SearchItem

class PressEvent(val view: View, val item: SearchItem) : Event("press")
