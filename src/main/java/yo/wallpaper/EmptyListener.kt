/*
 * Event listener that ignores every value it receives.
 */
package yo.wallpaper

import rs.core.event.ObjectEventListener

public class EmptyListener : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {}
}
