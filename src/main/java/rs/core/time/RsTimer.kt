/*
 * Runs a repeating or count-limited timer on the ThreadHost captured at construction, which is the
 * current host or otherwise the main one. start posts tick after delayMs. Each tick counts up,
 * stops the timer once a nonzero repeats count is reached, fires tickEvent and posts itself again
 * while still running and not canceled. stop removes pending ticks and zeroes the count, and
 * setDelay restarts a running timer with the new delay. With repeats 0, ticks continue until the
 * timer is stopped.
 */
package rs.core.time

import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.service.CrashReporter
import rs.core.thread.ThreadHost

class RsTimer @JvmOverloads constructor(delay: Long, repeats: Int = 0) {
  private var delayMs: Long = 0
  private var repeats = 0
  private var canceled = false
  /**
   * Captured once; every tick is fired on this host's thread.
   */
  private val thread: ThreadHost = App.threadOrNull() ?: App.mainThread()
  private var running: Boolean
  private var startTime: Long = 0
  private var tickCountValue = 0
  private var priority = 0
  private var tagValue: String? = null
  val tickEvent = FunctionSignal<RsTimer>()
  val onTick: FunctionSignal<RsTimer> get() = tickEvent

  @get:JvmName("delayValue") @set:JvmName("delayValue")
  var delay: Long
    get() = delayMs
    set(value) = setDelay(value)

  @get:JvmName("isRunningValue") @set:JvmName("isRunningValue")
  var isRunning: Boolean
    get() = running
    set(value) = setRunning(value)

  @get:JvmName("tagValue") @set:JvmName("tagValue")
  var tag: String?
    get() = tagValue
    set(value) = setTag(value)

  @get:JvmName("tickCountValue")
  val tickCount: Int get() = tickCountValue

  init {
    var delay = delay
    if (delay > Long.MAX_VALUE) {
      CrashReporter.setLong("delay", delay)
      CrashReporter.recordException(IllegalStateException("RsTimer(), delay is too big, , shrinked"))
      delay = Long.MAX_VALUE
    }
    this.running = false
    this.delayMs = delay
    this.repeats = repeats
  }

  private fun tick() {
    if (!thread.isCurrentThread) {
      // Off the host's thread, the tick is re-posted there rather than fired.
      thread.postLater(::tick)
    } else {
      if (running) {
        tickCountValue++
        if (repeats != 0 && tickCountValue >= repeats) {
          // Example with repeats 3: ticks 1 and 2 post again, and tick 3 stops the timer. The
          // count is restored to 3 after stop zeroes it, so listeners of that last tick still see
          // 3.
          val finalTick = tickCountValue
          stop()
          tickCountValue = finalTick
        }
        // Cleared before firing, so a stop() from a listener sets it and blocks the re-post below.
        canceled = false
        tickEvent.fire(this)
        if (running && !canceled) thread.postAfter(::tick, delayMs)
      }
    }
  }

  fun cancel() {
    stop()
  }

  fun getTickCount(): Int {
    return tickCountValue
  }

  fun getDelay(): Long {
    return delayMs
  }

  fun getElapsed(): Long {
    // Time since the last start, measured on the App.nowMs() clock.
    return App.nowMs() - startTime
  }

  fun getTag(): String? {
    return tagValue
  }

  fun getPriority(): Int {
    return priority
  }

  fun isRunning(): Boolean {
    return running
  }

  fun setDelay(newDelay: Long) {
    if (delayMs != newDelay) {
      var value = newDelay
      if (value > Long.MAX_VALUE) {
        CrashReporter.setLong("delay", value)
        CrashReporter.recordException(IllegalStateException("RsTimer.setDelay(), delay is too big, shrinked"))
        value = Long.MAX_VALUE
      }
      // A running timer is stopped and started again, so the new delay is measured from now and
      // startTime resets.
      if (running) {
        stop()
        delayMs = value
        start()
      } else {
        delayMs = value
      }
    }
  }

  fun setTag(newTag: String?) {
    this.tagValue = newTag
  }

  fun setRunning(value: Boolean) {
    if (running != value) {
      if (value) start()
      else stop()
    }
  }

  fun setRepeats(count: Int) {
    repeats = count
  }

  fun start() {
    if (!running) {
      if (repeats != 0) tickCountValue = 0
      running = true
      startTime = App.nowMs()
      thread.postAfter(::tick, delayMs)
    }
  }

  fun stop() {
    if (running) {
      running = false
      canceled = true
      thread.removeCallbacks(::tick)
      // The count is zeroed on every stop, which is why tick restores it after its own stop.
      tickCountValue = 0
    }
  }
}
