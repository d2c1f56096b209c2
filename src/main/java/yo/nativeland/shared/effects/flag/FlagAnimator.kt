/*
 * Lowers the host's flag y by a fixed rate on each renderer tick, from the scaled pole height down
 * to the scaled base y, then unregisters itself. start() needs the host to have a flag already;
 * stop() only acts while running.
 */
package yo.nativeland.shared.effects.flag

import rs.core.event.ObjectEventListener

internal class FlagAnimator(private val host: FlagEffect) {
	private var running: Boolean = false

	private val tickListener = object: ObjectEventListener<Long> {
		var currentY = 0f

		override fun onEvent(value: Long) {
			onTick(value)
		}

		fun onTick(frameTimeMs: Long) {
			val delta = host.getContext().renderer.ticker.deltaMs
			val flag = host.flag ?: throw IllegalStateException("Required value was null.")
			// 50 units per second times the vector scale, e.g. a 20 ms tick at scale 2 moves 0.02
			// * 50 * 2 = 2.
			val dy = delta / 1000f * 50 * host.getVectorScale()
			currentY -= dy
			// Overshooting the base y is clamped, so the last tick lands exactly on it and stops.
			val stopFlag = if (currentY < host.getScaledBaseY()) {
				currentY = host.getScaledBaseY().toFloat()
				true
			} else false
			flag.y = currentY
			if (stopFlag) {
				unregisterTicker()
			}
		}
	}

	private fun unregisterTicker() {
		running = false
		host.getContext().renderer.ticker.onTick.remove(tickListener)
	}

	fun stop() {
		if (!running) {
			return
		}
		unregisterTicker()
	}

	fun start() {
		running = true
		tickListener.currentY = host.getScaledHeight().toFloat()
		val flag = host.flag ?: throw IllegalStateException("Required value was null.")
		flag.y = host.getScaledHeight().toFloat()
		host.getContext().renderer.ticker.onTick.add(tickListener)
	}
}
