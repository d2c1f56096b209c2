/*
 * Lets the user lift a creature by touch. doStart takes the creature's script slot and saves its
 * animation state, moves raise the creature once the drag is vertical, and release hands it to a
 * FlyingBehavior child. doFinish restores the saved animation, time scale, body enabled flag and
 * script. A horizontal drag before vertical mode ends the behavior at once.
 */
package yo.lib.mp.gl.landscape.parts.creature

import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.script.Script

internal class DragBehavior(creature: Creature): CreatureBehavior(creature) {

	private var verticalDrag = false
	private lateinit var dragScreenPoint: Point2
	private var initialScreenPoint: Point2? = null
	private lateinit var oldWorldPoint: Point2
	private var animationName: String? = null
	private var wasLooping: Boolean = false
	private var hasLoopFlag: Boolean = false
	private var savedScript: Script? = null
	private var animSpeed = 1f

	override fun onEvent2(e: TouchEvent) {
		// Touches are consumed until vertical mode begins, then left unconsumed.
		val consumed = !verticalDrag
		e.consumed = consumed
		if (e.isDown) {
			// Touch-down re-bases the drag on the creature's current screen position and cancels
			// any running flight child.
			val x: Float = creature.screenX
			val y: Float = creature.getScreenY()
			dragScreenPoint = Point2(x, y)
			val d = getChild()
			d?.cancel()
			return
		}
		if (e.isMove) {
			val dragStartPoint = actor.dragStartPoint ?: return
			if (actor.isHorizontalDragged && !verticalDrag) {
				finish()
				return
			}

			// Vertical mode starts when the pointer is above its start (smaller y), and nothing
			// here turns it off again.
			if (actor.isVerticalDragged && !actor.isHorizontalDragged && e.pointerY - dragStartPoint.values[1] < 0) {
				verticalDrag = true
			}
			if (verticalDrag) {
				startPoint.values[0] = dragStartPoint.values[0]
				startPoint.values[1] = dragStartPoint.values[1]
				currentPoint.values[0] = e.pointerX
				currentPoint.values[1] = e.pointerY
				val parent = checkNotNull(creature.parent)
				parent.globalToLocal(startPoint, startPoint)
				parent.globalToLocal(currentPoint, currentPoint)
				// Example: dragScreenPoint (100, 200), local start (50, 80), current (50, 30)
				// gives x 100, y 150 before projection.
				var x: Float = dragScreenPoint.values[0] + (currentPoint.values[0] - startPoint.values[0])
				var y: Float = dragScreenPoint.values[1] + (currentPoint.values[1] - startPoint.values[1])
				val projector = creature.projector
				if (projector != null) {
					x = projector.applyScale(x, creature.worldZ)
					y = projector.screenToWorldY(y, creature.worldZ)
				}
				if (y < 0) {
					y = 0f
				}
				// Only controlled creatures follow the pointer sideways; y always follows.
				if (creature.controlled) {
					creature.worldX = x
				}
				creature.worldY = y
				val a = checkNotNull(creature.bodyAccess.activeArmature)
				a.animation.setTimeScale(2f)
			}
		} else if (e.isUp) {
			if (creature.worldY == 0f) {
				finish()
				return
			}
			// The flight ends at the world y recorded in doStart.
			val y = oldWorldPoint.values[1]
			val d = FlyingBehavior(creature, y)
			// A cancelled flight, such as one cancelled by the next touch-down, finishes this drag
			// too.
			d.setOnFinish { script ->
				if (script.isCancelled) {
					finish()
				}
			}
			attachChild(d)
		}
	}

	override fun doFinish() {
		// Nothing was saved when the start was refused, so there is nothing to restore.
		if (initialScreenPoint == null) return
		creature.bodyAccess.enabled = wasLooping
		val a = checkNotNull(creature.bodyAccess.activeArmature)
		val animation = a.animation
		animation.setTimeScale(animSpeed)
		if (hasLoopFlag) {
			animation.playAnimation(animationName)
		} else {
			animation.playOnce(animationName)
		}
		creature.script = savedScript
	}

	/**
	 * Reused on every move instead of being allocated per event.
	 */
	private val startPoint = Point2()
	private val currentPoint = Point2()

	override fun doPlay(play: Boolean) {
		super.doPlay(play)
		creature.bodyAccess.enabled = play
	}

	override fun doStart() {
		super.doStart()
		if (!creature.active) {
			cancel()
			return;
		}
		savedScript = creature.script
		// The previous script is kept and put back in doFinish.
		if (this.savedScript != null) {
			// It is set playing before this behavior replaces it as the creature's script.
			this.savedScript!!.play = true
		}
		creature.script = this

		val x: Float = creature.screenX
		val y: Float = creature.getScreenY()


		initialScreenPoint = Point2(x, y)
		dragScreenPoint = initialScreenPoint!!
		oldWorldPoint = Point2(creature.worldX, creature.worldY)

		val a = checkNotNull(creature.bodyAccess.activeArmature)
		val animations = a.animation
		// Time scale, animation name, body enabled flag and playing state are kept here for
		// doFinish to restore.
		animSpeed = animations.getTimeScale()
		this.animationName = animations.currentState?.getName()
		this.wasLooping = creature.bodyAccess.enabled
		this.hasLoopFlag = animations.currentState?.isPlaying() ?: false

		val trackName = "walk"
		creature.bodyAccess.setTrackName(trackName)
		creature.bodyAccess.play()
		creature.bodyAccess.enabled = this.play
	}
}
