/*
 * Turns touch drags on an attached container into a one-axis scroll offset, contentOffset, which
 * snaps to cells of a fixed size and gap. Touch events that reach the container after attachTarget
 * flow through onDragStart, onDragMove and onDragEnd. When a real drag ends, a 16 ms frame timer
 * starts, and each tick runs updateFrame, which either decays the velocity or springs it toward a
 * stop position until the offset gets there. scrollTo and scrollToCell set targetPosition and
 * start the same timer. Once motion stops, currentIndex is recomputed, which realigns the offset
 * and fires onIndexChange, and then onSettled fires; right-to-left layouts mirror the signs.
 */
package rs.lib.mp.gl.ui

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.time.RsTimer
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.ui.VelocityTracker

class FlickScroller(private val dob: DisplayObject) {
	private val frameTimer = RsTimer(16L)
	private var target: DisplayObjectContainer? = null
	private lateinit var dragStartContentPoint: Point2
	private var dragStartPoint: Point2? = null
	private val velocityTracker = VelocityTracker()
	private var dragDelta = 0f
	private var dragStartTime: Long = 0
	private var dragging = false
		/**
		 * Each real change is copied into the stage updater's scrollLockedProperty, so dob must be
		 * on a stage whenever dragging flips, dispose included.
		 */
		private set(value) {
			if (field == value) return
			field = value
			dob.requireStage().updater.scrollLockedProperty.value = value
		}
	private var verticalDrag = false
	private var velocity = 0f
	private var acceleration = 0f
	private var lastFrameTime: Long = 0
	/**
	 * NaN means there is no explicit destination; updateFrame then chooses a page bound taken from
	 * startIndex and endIndex.
	 */
	private var targetPosition = Float.NaN
	/**
	 * Cell requested by scrollToCell, or -1; updateFrame resets it once motion stops.
	 */
	private var pendingIndex = -1
	private var rtlOffset = 0f
	private var rtlFirstIndex = 0
	/**
	 * Set by updateFrame when the content fits or the stop lies toward a content edge; it makes
	 * the frame use the spring instead of friction.
	 */
	private var pendingRelease = false

	// When set, a release without a drag fires onRelease.
	private var notifyRelease = false
	private var onStateChange = FunctionSignal<Any?>()
	private val frameListener: ObjectEventListener<RsTimer>
	private val motionListener: ObjectEventListener<TouchEvent>
	private var allowOverDrag = true
	/**
	 * A value of 1 makes the pointer's y the scroll axis; any other value, including this default,
	 * uses pointer x (see setDragMode).
	 */
	private var dragMode = 2
	private var vertical = true
	@JvmField var onIndexChange = FunctionSignal<Any?>()
	@JvmField var onPositionChange = FunctionSignal<Any?>()
	var onSettled = FunctionSignal<Any?>()
		private set
	private var onRelease = FunctionSignal<Any?>()

	init {

		frameListener = ObjectEventListener<RsTimer> {
			updateFrame()
		}
		frameTimer.tickEvent.add(frameListener)
		motionListener = ObjectEventListener<TouchEvent> { event ->
			val touchEvent = event
			if (touchEvent.isCancel) {
				onDragEnd(touchEvent)
			} else {
				// checkNotNull holds because this listener is added only by attachTarget, after
				// target is set; events that arrive while the target is hidden are ignored.
				if (!checkNotNull(target).isVisible) return@ObjectEventListener
				touchEvent.consumed = touchEnabled

				// A second pointer that arrives before a drag has begun drops the start point, so
				// later moves in that gesture are ignored until a new single-pointer down.
				if ((touchEvent.isDown || touchEvent.isMove) && touchEvent.actionIndex2 > 1 && !this.dragging) {
					dragStartPoint = null
					return@ObjectEventListener
				}

				if (touchEvent.isDown) {
					if (touchEvent.actionIndex2 == 1) {
						onDragStart(touchEvent)
					}
				} else if (touchEvent.isMove) {
					onDragMove(touchEvent)
				} else if (touchEvent.isUp) {
					onDragEnd(touchEvent)
				}
			}
		}
	}

	private fun updateFrame() {
		val rtl = rightToLeft && LocalizedStrings.isRtl
		val side = if (rtl) 1 else -1
		val now = App.getTime()
		// Milliseconds since the last tick; onDragEnd and scrollTo reset lastFrameTime so the
		// first step does not span idle time.
		val dt = now - lastFrameTime
		lastFrameTime = now

		var xxx = contentOffset
		var jumpTargetPosition = targetPosition
		var targetRaw = jumpTargetPosition.isNaN()

		// getMinOffset is 0 when all cells fit in the viewport, so the content is pulled back to
		// offset 0.
		val fit = getMinOffset() >= 0
		if (fit) {
			jumpTargetPosition = 0f
		}
		var stopPosition = jumpTargetPosition

		var jump = false
		var nearPosition = Float.NaN
		var farPosition = Float.NaN
		// After a free release, the candidate stops are the page bounds fixed in onDragStart, and
		// the one nearer the offset wins; picking near sets jump. Example: LTR, step 110,
		// startIndex 1, endIndex 5, offset -200: near is -110 and far is -550 (or the minimum
		// offset if that is larger), so near wins.
		if (targetRaw && !fit) {
			farPosition = max(-endIndex * (cellSize + gap), getMinOffset())
			nearPosition = -max((startIndex * (cellSize + gap)), 0f)
			if (rtl) {
				farPosition = (endIndex * (cellSize + gap))
				nearPosition = min((startIndex * (cellSize + gap)), -getMinOffset())
			}
			jumpTargetPosition = farPosition
			if (farPosition.isNaN() || abs(xxx - nearPosition) < abs(xxx - farPosition)
			) {
				jumpTargetPosition = nearPosition
				jump = true
			}
		}

		val position = jumpTargetPosition - xxx
		// The spring is forced when the content fits, or when the chosen stop is at the first or
		// last cell and lies toward that edge.
		if (fit
			|| jump && ((!rtl && startIndex == 0 || rtl && startIndex == (cellCount - 1)) && position < 0f)
			|| !jump && ((!rtl && endIndex == (cellCount - 1) || rtl && endIndex == 0) && position > 0f)
		) {
			pendingRelease = true
		}

		// With a free release and alignToCell off, friction removes 10% of the velocity per tick
		// and zeroes it below 0.0001. In every other case the velocity accelerates toward the
		// target in proportion to the remaining distance.
		if (targetRaw && !this.pendingRelease && !this.alignToCell) {
			velocity *= 0.9f
			if (abs(velocity) < 0.0001) {
				velocity = 0f
			}
		} else {
			// Example: 100 px to go at 160 dpi gives an acceleration of 0.000025; over a 16 ms
			// tick the velocity grows by 0.0004, which moves the offset about 0.0004 * 160 * 16 ≈
			// 1 px.
			val accelerationFactor = 0.00004f
			acceleration = accelerationFactor * position / DeviceInfo.getDensityDpi()
			velocity += acceleration * dt
		}

		val direction = side
		val delta = velocity * DeviceInfo.getDensityDpi() * dt
		var stopped = velocity == 0f && acceleration == 0f
		// Without a target, the stop is the bound the velocity heads for: far when negative, near
		// when positive. With zero velocity it stays NaN, every comparison below is false, and
		// only the velocity check can end the motion.
		if (stopPosition.isNaN()) {
			if (!farPosition.isNaN() && velocity < 0) {
				stopPosition = farPosition
			}
			if (!nearPosition.isNaN() && velocity > 0) {
				stopPosition = nearPosition
			}
		}

		xxx += delta
		contentOffset = xxx

		// Passing the stop in the direction of travel clamps the offset to it and ends the motion.
		if (if (delta >= 0) xxx >= stopPosition else xxx <= stopPosition) {
			stopped = true
			xxx = stopPosition
		}

		if (stopped) {
			pendingRelease = false
			frameTimer.stop()
			contentOffset = xxx
		} else {
			// Still moving; the next tick continues.
			return
		}

		acceleration = 0f
		velocity = 0f

		// Parsed as (cellsPerPage == 1 && pendingIndex != -1) || no target. Adding 0.99 before
		// floor rounds up any fraction above 0.01: LTR offset -250 with step 100 gives floor(3.49)
		// = 3, while -200 gives 2.
		if (cellsPerPage == 1 && pendingIndex != -1 || targetPosition.isNaN()) {
			val index = floor(direction * xxx / (cellSize + gap) + 0.99).toInt()
			if (currentIndex != index) {
				// The setter realigns contentOffset through alignPosition when cellSize is
				// nonzero.
				currentIndex = index
			}
		}
		pendingIndex = -1
		targetPosition = Float.NaN
		onSettled.fire(null)
	}

	private fun lastCellPosition(): Float {
		// The last cell ends after n cells and n - 1 gaps: 5 * 110 - 10 = 540 for cell size 100
		// and gap 10.
		return (cellCount * (cellSize + gap) - gap)
	}

	private fun onDragMove(ev: TouchEvent) {
		val rtl = rightToLeft && LocalizedStrings.isRtl
		if (dragging) {
			ev.consumed = false
		}

		val target = checkNotNull(this.target)
		val startPoint = this.dragStartPoint
		// A null start point means no gesture is tracked: it never started, it ended, or a second
		// pointer dropped it.
		if (startPoint != null) {
			velocityTracker.addMovement(ev)
			// Same axis order as onDragStart: px runs along the scroll axis and py across it.
			val px = if (this.vertical) ev.pointerX else ev.pointerY
			val py = if (this.vertical) ev.pointerY else ev.pointerX

			val dx = px - startPoint.values()[0]
			val dy = py - startPoint.values()[1]
			dragDelta = dx

			val xOver = abs(dx) > DeviceInfo.getTouchSlop()
			// Once the move across the axis passes the touch slop, verticalDrag records whether it
			// heads in a direction whose canScroll flag is false.
			if (abs(dy) > DeviceInfo.getTouchSlop()) {
				verticalDrag = dy < 0 && !canScrollUp || dy > 0 && !canScrollDown
			}
			var xDrag = false
			if (xOver) {
				// Along the axis, the drag counts only toward a direction whose canScroll flag is
				// false.
				xDrag = dx < 0 && !canScrollLeft || dx > 0 && !canScrollRight
			}

			// The drag is claimed once. Claiming it sets the scroll lock through the dragging
			// setter, tells the target, and fires onStateChange with the flag true. When
			// allowOverDrag is on, a verticalDrag blocks the claim.
			if ((!verticalDrag || !allowOverDrag) && xDrag && !dragging) {
				dragging = true
				target.dragged()
				val event = UiEvent()
				event.setFlag(true)
				onStateChange.fire(event)
			}

			if (dragging) {
				var newX = dragStartContentPoint.values()[0] + dx
				var min = getMinOffset()
				var max = 0f
				// In RTL the allowed range is mirrored to [0, -minOffset], and rtlOffset keeps the
				// minimum offset.
				if (rtl) {
					rtlOffset = min
					min = 0F
					max = -rtlOffset
				}
				// Past a bound, the excess is damped so that it never exceeds overscrollRange; a
				// range of 0 clamps hard.
				if (newX > max) {
					val over = newX - max
					newX = if (overscrollRange == 0f) max else max + dampOverscroll(over, overscrollRange)
				}
				if (newX < min) {
					newX = if (overscrollRange == 0f) min else min - dampOverscroll(min - newX, overscrollRange)
				}
				contentOffset = newX
			}
		}
	}

	private fun onDragStart(ev: TouchEvent) {
		val rtl = rightToLeft && LocalizedStrings.isRtl
		val direction = if (rtl) 1 else -1
		this.verticalDrag = false
		// A touch that lands while the timer runs catches the moving content and counts as a drag
		// at once, without waiting for the slop.
		this.dragging = frameTimer.isRunning()
		frameTimer.stop()

		dragStartPoint = Point2(
			if (this.vertical) ev.pointerX else ev.pointerY,
			if (this.vertical) ev.pointerY else ev.pointerX
		)
		dragStartContentPoint = Point2(contentOffset, 0f)
		dragStartTime = App.getTime()
		velocityTracker.begin(ev)

		// In a fresh gesture, the release can stop at most one page to either side. Example:
		// offset -300, step 100, cellsPerPage 2, cellCount 10 give targetIndex 3, startIndex 1 and
		// endIndex 5; RTL swaps the two.
		if (!dragging) {
			targetIndex = floor(direction * contentOffset / (cellSize + gap) + 0.99f).toInt()
			endIndex = min(targetIndex + cellsPerPage, cellCount - 1)
			startIndex = max(targetIndex - cellsPerPage, 0)
			if (rtl) {
				rtlFirstIndex = startIndex
				startIndex = endIndex
				endIndex = rtlFirstIndex
			}
		}
	}

	private fun onDragEnd(ev: TouchEvent) {
		velocityTracker.clear()
		dragStartPoint = null

		// A touch that never became a drag fires onRelease only when notifyRelease is set.
		if (!dragging) {
			if (notifyRelease) {
				onRelease.fire(null)
			}
			return
		}

		this.dragging = false
		this.verticalDrag = false
		lastFrameTime = App.getTime()

		// Half a page length; it sets the minimum fling speed.
		val width = cellsPerPage * (cellSize + gap) / 2
		val elapsed = App.getTime() - dragStartTime

		pendingRelease = false
		velocity = 0f
		// Only a drag longer than flingTimeout keeps the tracker's velocity. A speed below
		// flingForce is raised to it with its sign kept, while speeds up to 0.001 stay as they
		// are.
		if (elapsed > flingTimeout) {
			velocity = velocityTracker.getVelocity()
			val flingForce = width * 2.5f / 322f / DeviceInfo.getDensityDpi()
			if (abs(velocity) < flingForce && abs(velocity) > 0.001) {
				velocity = flingForce * (if (velocity > 0) 1 else -1)
			}
		}
		frameTimer.start()
	}

	private fun getViewportLength(): Float {
		return if (viewportOverride == 0f) cellSize else viewportOverride
	}

	@JvmField var touchEnabled = false

	@JvmField var canScrollUp = false

	@JvmField var canScrollDown = false

	@JvmField var canScrollLeft = false

	@JvmField var canScrollRight = false

	@JvmField var rightToLeft = false

	private fun dampOverscroll(over: Float, range: Float): Float {
		// The result approaches range as over grows: with range 40, an over of 40 gives 40 * (1 -
		// e^-1) ≈ 25.3.
		return ((1 - exp((-abs(over) / range).toDouble())) * range).toFloat()
	}

	fun setAllowOverDrag(allow: Boolean) {
		allowOverDrag = allow
	}

	private var cellCount = -1

	private var cellSize = 0f

	private var endIndex = -1

	private var startIndex = -1

	private var endOffset = 0f

	fun setEndOffset(value: Float) {
		if (endOffset == value) return
		endOffset = value
	}

	private var label: String? = null

	/**
	 * Minimum drag duration before the release velocity starts a fling.
	 */
	private var flingTimeout = 0

	/**
	 * If false than flick scroller will not align stop element to cell boundaries.
	 */
	private var alignToCell = true

	@JvmField var cellsPerPage: Int = 0

	/**
	 * Viewport length; 0 means the cell size is used.
	 */
	private var viewportOverride = 0f

	private var targetIndex = -1

	/**
	 * Distance between cells.
	 */
	private var gap = 0f

	/**
	 * How far boundary elasticity works during the drag. 0 means no boundary elasticity
	 */
	private var overscrollRange = 40f

	/**
	 * Position of the content in the scrolled display object
	 */
	var contentOffset: Float = 0f
		set(value) {
			if (field == value) return
			field = value
			this.onPositionChange.fire(null)
		}

	/**
	 * Extra offset added when the current index is at either end.
	 */
	private var edgeOffset = 0f

	fun getMinOffset(): Float {
		// Most negative offset allowed: viewport minus content length, or 0 when the content fits.
		// Example: viewport 300 and content 540 give -240.
		return min(0f, getViewportLength() - lastCellPosition())
	}

	/**
	 * Cell index determining current scrolled position.
	 */
	var currentIndex: Int = 0
		set(value) {
			if (field == value) return
			field = value
			// Alignment needs a cell size; when it is 0, only the signal fires.
			if (cellSize != 0f) {
				alignPosition()
			}
			onIndexChange.fire(null)
		}

	private fun alignPosition() {
		val rtl = rightToLeft && LocalizedStrings.isRtl
		val direction = -(if (rtl) -1 else 1)
		if (this.alignToCell) {
			// The index is clamped to [0, cellCount - cellsPerPage]: index 0 uses no edge offset
			// and the last page adds endOffset. Example: LTR, step 110, edge index 0 gives offset
			// 0.
			var index = currentIndex.toFloat()

			// when we drag to the end we want to 'push' it to the edge
			if (index <= 0) {
				index = 0f
				edgeOffset = 0f
			} else if (index >= cellCount - cellsPerPage) {
				index = (cellCount - cellsPerPage).toFloat()
				edgeOffset = this.endOffset
			}

			val sum = max(0f, index * (cellSize + gap))
			val newPosition = direction * sum + edgeOffset
			contentOffset = newPosition
		}
	}


	fun dispose() {
		// Stops the animation and the input, then sets dragging to false, which clears the stage
		// scroll lock if it was set.
		frameTimer.tickEvent.remove(frameListener)
		frameTimer.stop()
		detachTarget()

		this.dragging = false
	}

	fun getCellVisibility(cellIndex: Float): Float {
		val rtl = rightToLeft && LocalizedStrings.isRtl
		val viewport = getViewportLength()
		// Returns -1 when the cell starts before the viewport, 1 when it ends past it, and 0
		// otherwise; RTL measures from the viewport's far end. An index of -1 is reported and
		// counts as 0.
		if (cellIndex == -1f) {
			CrashReporter.recordException(IllegalStateException("isCellInsideView(), cellIndex is -1"))
			return 0f
		}

		var pos = contentOffset + cellIndex * (cellSize + gap)
		if (rtl) {
			pos = contentOffset + viewport - (cellIndex + 1) * (gap + cellSize)
		}
		return if (pos < 0) -1f else if (pos + cellSize > viewport) 1f else 0f
	}

	fun getCellSize(): Float {
		return cellSize
	}

	fun getOnStateChange(): FunctionSignal<Any?> {
		return onStateChange
	}

	fun getVelocity(): Float {
		return velocity
	}

	fun isDragging(): Boolean {
		return dragging
	}

	fun hasMotionListener(): Boolean {
		val target = this.target
		// False when no target has been attached.
		return target?.onMotion?.containsListener(motionListener) ?: false
	}

	fun scrollTo(x: Float) {
		// An explicit target makes updateFrame spring to x and stop exactly there; the event flag
		// tells whether a cell scroll is pending.
		targetPosition = x
		velocity = 0f

		lastFrameTime = App.getTime()
		frameTimer.start()
		val event = UiEvent()
		event.setFlag(pendingIndex != -1)
		onStateChange.fire(event)
	}

	fun scrollToCell(cellIndex: Int) {
		val rtl = rightToLeft && LocalizedStrings.isRtl
		var cellOffset = 0f
		val viewport = getViewportLength()
		val margin = cellSize / 2
		// Cells other than the first and last get half a cell of margin. Example: viewport 300,
		// cell 100, gap 10, offset 0, LTR cell 3: the cell starts at 330, 330 + 100 + 50 is 180
		// past 300, so the target is -180. A cell already inside gives a target equal to the
		// current offset.
		val marginTopBottom =
			if (cellIndex == 0 || cellIndex == cellCount - 1)
				0f
			else margin
		var cell = contentOffset + cellIndex * (cellSize + gap)
		if (rtl) {
			cell = contentOffset + viewport - (cellIndex + 1) * (gap + cellSize)
		}
		if ((cell + cellSize + marginTopBottom) > viewport) {
			cellOffset = (cell + cellSize + marginTopBottom) - viewport
		} else if ((cell - marginTopBottom) < 0) {
			cellOffset = (cell - marginTopBottom)
		}
		pendingIndex = cellIndex
		scrollTo(-cellOffset + contentOffset)
	}

	fun scrollToPage(pageIndex: Int) {
		// Scrolls to the first cell of the page.
		scrollToCell(pageIndex * cellsPerPage)
	}

	fun setCellCount(value: Int) {
		if (this.cellCount == value) return
		this.cellCount = value
	}

	fun setCellSize(value: Float) {
		if (this.cellSize == value) return
		this.cellSize = value
	}

	fun setFlingTimeout(value: Int) {
		flingTimeout = value
	}

	fun setLabel(value: String?) {
		label = value
	}

	fun setDragMode(value: Int) {
		if (this.dragMode == value) return
		this.dragMode = value
		vertical = value != 1
		velocityTracker.setMode(value)
	}

	fun setViewportOverride(value: Float) {
		if (this.viewportOverride == value) return
		this.viewportOverride = value
	}

	fun setGap(value: Float) {
		if (this.gap == value) return

		this.gap = value
	}

	fun setOverscrollRange(value: Float) {
		overscrollRange = value
	}

	fun setAlignToCell(value: Boolean) {
		this.alignToCell = value
	}

	fun attachTarget(ob: DisplayObjectContainer) {
		this.target = ob
		ob.onMotion.add(motionListener)
	}

	fun detachTarget() {
		// Only unhooks the listener; the target reference is kept.
		val target = this.target ?: return
		target.onMotion.remove(motionListener)
	}

	companion object
}
