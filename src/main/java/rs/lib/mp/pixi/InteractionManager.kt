/*
 * Routes touch events to display objects: a hit test finds the interactive object under the
 * pointer, a press binds later events to it, and each event is broadcast on touchDispatcher before
 * bubbling through interactive ancestors. Drag state kept from the press point means moves and ups
 * depend on the preceding down event.
 */
package rs.lib.mp.pixi

import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.p
import rs.core.system.DeviceInfo
import rs.lib.mp.math.Point2
import kotlin.math.abs

class InteractionManager(private val stage: PixiStage) {
  var pressedDob: DisplayObject? = null
    private set
    /**
     * Pointer position of the last down; cleared on up and when a handled event hands the press to
     * the stage.
     */
    private var dragStart: Point2? = null
    private var isDragX = false
    private var isDragY = false

  val touchDispatcher = FunctionSignal<TouchEvent>()

  val scrollLockedProperty = Observable(false)

  init {
    scrollLockedProperty.setName("isScrollLocked")
    scrollLockedProperty.setDebug(true)
    scrollLockedProperty.subscribe {
      logScrollLocked(it)
    }
  }

  private fun logScrollLocked(z: Boolean) {
    p("isScrollLocked=$z")
  }

  /**
   * Children are tested from last to first and the first hit returns, so a later child wins at a
   * shared point. After passing an interactive ancestor other than the stage, disabled is true and
   * non-interactive TextureBitmap descendants can be hit too.
   */
  private fun hitTestRecursive(e: DisplayObject, x: Float, y: Float, disabled: Boolean): DisplayObject? {
    if (!e.isVisible || !e.isEnabled || e.alpha < 1e-8f) {
      return null
    }

    if (e is DisplayObjectContainer) {
      if (e.clipRect == null || e.globalHitTest(x, y)) {
        var i = e.children.size - 1
        while (i >= 0) {
          val o = hitTestRecursive(
            e.getChildAt(i),
            x,
            y,
            disabled || ((e.isInteractive && e != this.stage))
          )
          if (o != null) return o
          --i
        }
      }
    }

    if (e.isInteractive || (disabled && e is TextureBitmap)) {
      if (e.wantHitTest() && e.globalHitTest(x, y)) return e
    }
    return null
  }

  private fun dispatchTouch(target: DisplayObject?, rsEvent: TouchEvent) {
    if (rsEvent.isDown) {
      val point = Point2(rsEvent.pointerX, rsEvent.pointerY)
      this.dragStart = point
      rsEvent.point = point
      this.isDragX = false
      this.isDragY = false
    } else {
      val e = this.dragStart
      if (e != null) {
        // Each axis flag stays set once its offset passes DeviceInfo.touchSlop, e.g. with slop 8 a
        // move of 10 then back to 2 still counts; isPressed carries the x flag and isHovered the y
        // flag.
        val f = rsEvent.pointerX - e.values[0]
        val f2 = rsEvent.pointerY - e.values[1]
        if (abs(f) > DeviceInfo.touchSlop) {
          this.isDragX = true
        }
        rsEvent.isPressed = this.isDragX
        if (abs(f2) > DeviceInfo.touchSlop) {
          this.isDragY = true
        }
        rsEvent.isHovered = this.isDragY
      }
    }
    rsEvent.target = target
    touchDispatcher.fire(rsEvent)

    var dob = target
    while (dob != null) {
      if (dob.isInteractive) {
        rsEvent.consumed = false
        rsEvent.target = dob
        dob.isHit = dob.globalHitTest(rsEvent.pointerX, rsEvent.pointerY)
        dob.motion(rsEvent)
        // Bubbling reaches the next interactive parent only while handlers consume the event.
        if (!rsEvent.consumed) {
          break
        }
      }
      dob = dob.parent
    }

    if (rsEvent.isHandled && scrollLockedProperty.value != true) {
      p("InteractionManager, pressedDob discarded")
      pressedDob = this.stage
      dragStart = null
    }
    if (rsEvent.isUp) {
      dragStart = null
      // A lifted extra finger leaves the pressed object to the fingers still down.
      if (rsEvent.action != TouchEvent.ACTION_POINTER_UP) pressedDob = null
    }
  }

  fun hitTest(x: Float, y: Float): DisplayObject? {
    return hitTestRecursive(this.stage, x, y, false)
  }

  private fun findInteractiveAt(x: Float, y: Float): DisplayObject {
    var o = hitTest(x, y)
    while (o != null && !o.isInteractive) {
      o = o.parent
    }
    return o ?: stage
  }

  fun onTouchEvent2(rsEvent: TouchEvent, time: Long) {
    val action: Int = rsEvent.action
    val findInteractiveAt = findInteractiveAt(rsEvent.pointerX, rsEvent.pointerY)
    p("InteractionManager, onTouchEvent(), e: $rsEvent")
    // Codes 0 and 5 choose a new pressed object; other codes go to the pressed object, which
    // becomes the stage once it has left the stage.
    if (action != 0 && action != 5) {
      if (pressedDob != null && pressedDob?.isOnStage != true) {
        pressedDob = this.stage
      }
      val pressedDob = pressedDob
      if (pressedDob != null) {
        rsEvent.target = pressedDob
        dispatchTouch(pressedDob, rsEvent)
        return
      }
    }
    if (((action == 0) || (action == 5)) && (pressedDob == null || rsEvent.actionIndex2 == 1)) {
      pressedDob = findInteractiveAt
      findInteractiveAt.isHit = true
    }
    val dob = pressedDob
     // When no object is pressed and the pointer is over a non-stage object, the event is not
     // dispatched.
     if (dob != null || findInteractiveAt == stage) {
       dispatchTouch(dob ?: findInteractiveAt, rsEvent)
     }
  }
}
