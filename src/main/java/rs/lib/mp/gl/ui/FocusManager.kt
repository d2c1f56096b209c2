/*
 * Keeps a list of focusable controls and moves focus among them with arrow keys. onKeyEvent passes
 * arrow key downs to moveFocus. moveFocus compares each visible candidate's global bounds with
 * those of the focused control and focuses the nearest one lying in the pressed direction by
 * setting its isFocused flag. The focus setter clears the previous control's flag and fires
 * onFocusChanged. When the left key finds no candidate, fireEdgeReached fires onEdgeReached
 * instead.
 */
package rs.lib.mp.gl.ui

import kotlin.math.abs

import rs.lib.mp.math.MathUtil
import rs.core.event.UnitSignal
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Rect2

open class FocusManager(private val host: UiManager) {
	private var focused: UiControl? = null


	private val onFocusChanged = UnitSignal()

	private val onEdgeReached = UnitSignal()

	private val focusables = ArrayList<UiControl>()

	open fun clearFocusables() {
		this.focusables.clear()
	}

	var focus: UiControl?
		get() = focused
		set(value) {
		if (focused === value) {
			return
		}

		// focused is cleared before the old control's flag is reset, so any code reached during
		// that call sees no focused control.
		focused?.let { old ->
			focused = null
			old.isFocused = false
		}
		focused = value
		onFocusChanged.fire()
		}

	fun setFocusable(c: UiControl, focusable: Boolean) {
		if (focusable) {
			this.focusables.add(c)
		} else {
			this.focusables.remove(c)
		}
	}

	private fun moveFocus(keyCode: Int) {
		if (focusables.isEmpty()) return

		val currentFocus = focused
		// With nothing focused, the first focusable gets focus; the field is set directly, so the
		// setter's signal does not fire here.
		if (currentFocus == null) {
			focused = focusables[0]
			focusables[0].isFocused = true
			return
		}

		var dx = 0
		var dy = 0

		// Android D-pad key codes
		when (keyCode) {
			21 -> dx = -1 // left
			22 -> dx = 1 // right
			19 -> dy = -1 // up
			20 -> dy = 1 // down
		}

		val currentRect = Rect2()
		currentRect.setTo(0f, 0f, currentFocus.width, currentFocus.height)

		// The rect is converted in place to global coordinates so it compares with candidates
		// under other parents.
		currentFocus.rectLocalToGlobal(currentRect, currentRect)

		val r2 = Rect2()
		val n = focusables.size
		var bestDistance = Long.MAX_VALUE.toFloat()
		var bestCandidate: UiControl? = null

		for (i in 0..<n) {
			val c = focusables[i]
			// Skips hidden controls and those for which DisplayUtils.isAncestorOf(c, focused)
			// holds.
			if (!c.isVisible || DisplayUtils.isAncestorOf(c, focused)) continue

			r2.setTo(0f, 0f, c.width, c.height)
			c.rectLocalToGlobal(r2, r2)

			// Distance runs from the midpoint of the current rect's edge facing the key to the
			// midpoint of the candidate's facing edge. A candidate not in that direction gets
			// Long.MAX_VALUE, which never beats the initial best, so it cannot be picked.
			val distance: Float =
				if (dx == 1 && r2.x > currentRect.x && r2.bottom > currentRect.y) { // right
					MathUtil.distance(
						currentRect.right,
						currentRect.y + currentRect.height / 2,
						r2.x,
						r2.y + r2.height / 2
					)
				} else if (dx == -1 && r2.right < currentRect.right) { // left
					MathUtil.distance(
						currentRect.x,
						currentRect.y + currentRect.height / 2,
						r2.right,
						r2.y + r2.height / 2
					)
				} else if (dy == 1 && r2.y > currentRect.y) { // down
					MathUtil.distance(
						(currentRect.x + currentRect.width / 2),
						currentRect.bottom,
						(r2.x + r2.width / 2),
						r2.y
					)
				} else if (dy == -1 && r2.bottom < currentRect.bottom) { // up
					MathUtil.distance(
						(currentRect.x + currentRect.width / 2),
						currentRect.y,
						(r2.x + r2.width / 2),
						r2.bottom
					)
				} else {
					Long.MAX_VALUE.toFloat()
				}

			if (abs(distance) < bestDistance) {
				bestDistance = abs(distance)
				bestCandidate = c
			}
		}

		if (bestCandidate != null) {
			bestCandidate.isFocused = true
		} else if (keyCode == 21) {
			fireEdgeReached()
		}
	}

	/**
	 * Moves the focus as the left key would, for a control that takes the left key for itself
	 * and hands it on at its start; with no control to the left, the edge is reached.
	 */
	fun moveFocusBack() {
		moveFocus(21)
	}

	fun getOnFocusChanged(): UnitSignal {
		return onFocusChanged
	}

	fun getOnEdgeReached(): UnitSignal {
		return onEdgeReached
	}

	fun onKeyEvent(e: KeyEvent2): Boolean {
		val keyCode = e.keyCode
		// An arrow key down (action 0) moves the focus. Returns true only when the key was
		// handled.
		if (e.action == 0) {
			when (keyCode) {
				19,
				20,
				21,
				22
					-> {
					moveFocus(keyCode)
					return true
				}
			}
		}
		return false
	}

	open fun fireEdgeReached() {
		onEdgeReached.fire()
	}
}
