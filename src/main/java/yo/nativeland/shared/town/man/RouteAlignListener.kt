/*
 * Finishes a street walk toward the next location's x. If the man is already at that location's z,
 * or its z is unspecified, the location is consumed as in the other listeners. Otherwise a z walk
 * is started toward that z, or toward the slot's z when the target z is NaN, and
 * RouteAdvanceListener consumes the location when that walk ends.
 */
package yo.nativeland.shared.town.man

import rs.core.event.ObjectEventListener
import rs.lib.mp.script.Script

internal class RouteAlignListener(private val man: BaseMan, private val script: ManRouteScript) : ObjectEventListener<Any?>
{
  override fun onEvent(e: Any?)
  {
    val i = e as Script
    i.onFinishSignal.remove(this)
    if (i.isCancelled || man.isDisposed) return

    val next = script.route[0]

    if (man.worldZ == next.z || next.z.isNaN())
    {
      val next2 = script.route.removeAt(0)
      next2.onAttach()
      if (script.route.size == 0)
      {
        script.runLastSegmentScript(next2)
        return
      }

      man.slot = next2
      script.startNextPathSegment()
    }
    else
    {
      val walk2 = WalkAction(man)
      walk2.stopped = true
      walk2.setTargetZ(if (next.z.isNaN()) checkNotNull(man.slot).z else next.z)
      walk2.onFinishSignal.add(script.advanceListener)
      script.runSegmentScript(walk2)
    }
  }
}
