/*
 * Finishes z walks for ManRouteScript: unless the walk was cancelled, it pops and attaches the
 * route head, then runs that location's script if it was the last one, or otherwise makes it the
 * man's slot and plans the next segment.
 */
package yo.nativeland.shared.town.man

import rs.core.event.ObjectEventListener
import rs.lib.mp.script.Script

internal class RouteAdvanceListener(private val script: ManRouteScript, private val man: BaseMan) : ObjectEventListener<Any?>
{
  override fun onEvent(e: Any?)
  {
    val i = e as Script
    i.onFinishSignal.remove(this)
    if (i.isCancelled) return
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
