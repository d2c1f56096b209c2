/*
 * A flag that a tap raises or lowers. Each tap plays a switch sound, panned by the flag's
 * horizontal position in the landscape view, and flips the target angle between 0 and -PI/2.
 * toggleFrameListener subscribes a ticker listener only while the flag is off target. Each tick
 * turns the flag toward the target, and the listener unsubscribes itself once it reaches the
 * target. Body, flag and optional snow are re-tinted when the light changes.
 */
package yo.nativeland.americana.firstLine

import kotlin.math.PI
import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class FlagWaver(name: String, scale: Float) : LandscapePart(name) {

	private lateinit var body: DisplayObject
	private var snow: DisplayObject? = null
	private lateinit var flag: DisplayObject
	private var swinging = false
	/**
	 * Every tap sets this before toggleFrameListener or the frame step reads it, so its initial 0
	 * is never the active target.
	 */
	private var targetRotation = 0f
	private var moving = false
	private val colorTransform = ColorUtil.createColorTransform()
	/**
	 * The unit is radians per millisecond. A quarter turn (PI/2) therefore takes 500 ms, and a 16
	 * ms tick turns the flag about 0.05 rad.
	 */
	private val angularSpeed = (PI / 1000).toFloat()
	private val pointerHandler = TapListener()

	private val pointerListener: TapListener.TapHandler = object: TapListener.TapHandler() {
		override fun onTap(e: TouchEvent) {
			playSwitchSound()
			swinging = !swinging
			targetRotation = if (swinging) 0f else -PI.toFloat() / 2
			toggleFrameListener()
		}
	}

	private fun playSwitchSound() {
		val landscape = getLandscape()
		val handle = landscape.getContext().soundHandle
		// Without a sound handle the tap still toggles the flag silently.
		if (handle == null) return
		val point = getContainer().localToGlobal(Point2(0f, 0f))
		val global = getLandscapeView().getContainer().globalToLocal(point)
		// Stereo pan from -1 (left edge) to 1 (right edge) of the landscape
		val value = global.values[0] / getLandscapeView().width * 2 - 1
		handle.play("core/${"light_switch_1"}", 0.1f, value, 0)
	}

	private fun applyColorTransforms() {
		getContext().findColorTransform(colorTransform, getDistance())
		body.setColorTransform(colorTransform)
		flag.setColorTransform(colorTransform)
		if (snow != null) {
			getContext().findColorTransform(colorTransform, getDistance(), "snow")
			snow!!.setColorTransform(colorTransform)
		}
	}

	private fun toggleFrameListener () {
		// Suppose the user taps mid-swing. The target flips, the flag is still off target and
		// moving is already true, so this returns early. The running listener then reverses
		// direction, because it recomputes the sign on each frame.
		val v = flag.rotation == targetRotation
		val v2 = !v
		if (this.moving == v2) return
		this.moving = v2
		if (v) {
			getContext().renderer.ticker.onTick.remove(frameListener)
		} else {
			getContext().renderer.ticker.onTick.add(frameListener)
		}
	}

	private val frameListener = object : ObjectEventListener<Any?> {
		private fun onFrame (deltaMs: Long) {
			// The step uses the ticker's deltaMs, not the event argument.
			val time = getContext().renderer.ticker.deltaMs
			var delta = angularSpeed * time
            if (this@FlagWaver.targetRotation < flag.rotation) {
                delta = -delta
            }
			// Snap to the target once the next step would pass it
			if ((delta > 0) == (flag.rotation+delta > targetRotation)) {
				flag.rotation = targetRotation
                getContext().renderer.ticker.onTick.remove(this)
				this@FlagWaver.moving = false
				return
			} else {
				flag.rotation = flag.rotation + delta
			}
		}

        override fun onEvent(e: Any?) {
            onFrame((e as Number).toLong())
        }
    }

	init {
		// The constructor's scale argument becomes this part's distance.
		setDistance(scale)
	}

	override fun onDispose() {
        if (this.moving) {
			getContext().renderer.ticker.onTick.remove(this.frameListener)
		}
		this.pointerHandler.detach()
	}

	override fun doContextChange(delta: ContextDelta) {
		if (delta.allChanged || delta.lightChanged) {
			applyColorTransforms()
		}
	}

	override fun doAttach() {
		this.body = getContainer().getChildByName("body")
		this.snow = null
		this.snow = getContainer().getChildByNameOrNull("snow")
		this.flag = getContainer().getChildByName("flag")
		// The flag starts lowered at -PI/2, so the first tap raises it to 0.
		this.flag.rotation = (-PI / 2).toFloat()
		applyColorTransforms()
		getContainer().isInteractive = true
		pointerHandler.attach(getContainer(), pointerListener)
	}
}
