/*
 * Finishes avenue crossings: unless the crossing was cancelled or the man disposed, it pops and
 * attaches the route head, runs that location's script if it was the last one, and otherwise makes
 * it the man's slot and plans onward.
 */
package yo.nativeland.shared.town.man

import rs.core.event.ObjectEventListener
import rs.lib.mp.script.Script

internal class RouteSegmentListener(private val man: BaseMan, private val script: ManRouteScript) : ObjectEventListener<Any?>
{
  override fun onEvent(e: Any?)
  {
    val i = e as Script
    i.onFinishSignal.remove(this)
    if (i.isCancelled || man.isDisposed) return

    val next = script.route.removeAt(0)
    next.onAttach()
    if (script.route.size == 0)
    {
      script.runLastSegmentScript(next)
      return
    }

    man.slot = next
    script.startNextPathSegment()
  }
}
