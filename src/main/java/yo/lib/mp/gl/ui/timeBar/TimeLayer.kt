/*
 * Draws the hour scale of a time bar: hour labels along the bar, a marker at the model's current
 * time, and an optional background stripe that lights up while the bar has focus. Labels come from
 * a pool of named TextFields in majorLabels. Each layout pass resets the pool cursor, obtains
 * labels in order, and hides whatever it did not reuse. Location changes, date changes,
 * time-format changes and a one-minute timer in live mode invalidate or mark the layer, and
 * doLayout then rebuilds the labels, the marker and the stripe color. Each listener added in init
 * is removed in doDispose, and the marker is only drawn after setStripe.
 */
package yo.lib.mp.gl.ui.timeBar

import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.time.DateChangeMonitor
import rs.core.time.RsTimer
import rs.core.time.TimeFormats
import rs.core.time.TimeUtil
import rs.lib.mp.gl.display.ThreePartBitmap
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.core.location.LocationDelta

class TimeLayer(private val timeBar: TimeBar) : UiControl() {

  /**
   * Shown only while the bar is expanded and the model is either not live or has the world
   * disabled; updateMinorTicks sizes and places it.
   */
  private val nowMarker: Quad

  /**
   * Pool of hour labels named txt_0, txt_1 and so on; its children are reused across passes and
   * never removed here.
   */
  val majorLabels: DisplayObjectContainer
  private val minorLabels: DisplayObjectContainer

  /**
   * Pool cursor for the next label obtainLabel hands out; layoutLabels resets it to 0 each pass,
   * and hideUnusedLabels hides every child from it onward.
   */
  private var labelIndex = 0
  private var minorLabelIndex = 0

  private val uiScale: Float
    get() = requireStage().ui.scale

  lateinit var fontStyle: FontStyle
  private val timeModel: DateChangeMonitor
  private var stripe: ThreePartBitmap? = null
  /**
   * 1 for left-to-right and -1 for right-to-left, set in doLayout; it signs the half-width offset
   * applied before mirrorX when placing labels and the marker.
   */
  private var direction = 1
  private val timer: RsTimer
  /**
   * Set by the minute timer through markDirty2, so doLayout repositions the now marker even when
   * layout is valid.
   */
  private var dirty = false
  private val locationListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      val delta = (value as DeltaEvent).delta as LocationDelta

      // Only a delta that reports everything changed triggers a relayout; partial deltas are
      // ignored.
      if (delta.all) {
        invalidateLayout()
      }
    }
  }

  /**
   * Time-format changes invalidate layout through threadController.post rather than inside the
   * TimeFormats event itself.
   */
  private val deferredUpdate: () -> Unit = {
    threadController.post { invalidateLayout() }
  }

  private val timeListener = object : ObjectEventListener<RsTimer> {
    override fun onEvent(value: RsTimer) {
      markDirty2()
    }
  }

  private val clockListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      invalidateLayout()
    }
  }

  companion object {}

  init {
    name = "timeLayer"

    nowMarker = Quad()
    addChild(nowMarker)

    majorLabels = DisplayObjectContainer()
    addChild(majorLabels)


    minorLabels = DisplayObjectContainer()
    addChild(minorLabels)

    timeBar.location.dispatcher.addListener(locationListener)

    // Wrapping the bar's time model lets clockListener relayout every label when the date changes.
    timeModel = DateChangeMonitor(timeBar.getTimeModel())
    timeModel.dateChanged.addListener(clockListener)

    if (CoreConfig.isTimeFormatTracked) {
      TimeFormats.changeEvent.add(deferredUpdate)
    }

    // Ticks once a minute, but only while the model is live, so the now marker follows real time.
    timer = RsTimer(TimeUtil.MINUTE)
    timer.tickEvent.addListener(timeListener)
    updateTimer()

    markDirty2()
  }

  /**
   * Gap a label reserves before the next may start: 12 ui-scaled pixels in release mode and 100
   * otherwise, e.g. 24 or 200 at scale 2.
   */
  private fun computeLabelPadding(): Float {
    val res = 12 * uiScale
    return if (!DeviceInfo.isReleaseMode()) 100 * uiScale else res
  }

  private fun hideUnusedLabels() {
    for (i in labelIndex until majorLabels.children.size) {
      val o = majorLabels.getChildAt(i)
      if (o.isVisible) o.isVisible = false
    }

    for (i in minorLabelIndex until minorLabels.children.size) {
      val o = minorLabels.getChildAt(i)
      if (o.isVisible) o.isVisible = false
    }
  }

  private fun hideLabels(list: List<TextField>) {
    for (o in list) {
      o.isVisible = false
    }
  }

  /**
   * Collapsed layout with n evenly spaced labels across the whole day: with n = 5 the integer math
   * i * 24 / 4 gives hours 0, 6, 12, 18 and 24, and with n = 9 it gives every third hour.
   */
  private fun layoutDayLabels() {
    val formats = TimeFormats.current
    val day = timeBar.getTimeModel().dayStart
    val n = if (!DeviceInfo.isReleaseMode() && !requireStage().isPortrait()) 9 else 5

    for (i in 0 until n) {
      var t: Long = i * 24 / (n - 1) * TimeUtil.HOUR + day
      var s = formats.formatHourLabel(t)
      // The last label belongs at the next midnight, so its time is pulled back one second to keep
      // its x inside this day. Its text keeps the value formatted before that shift, or becomes
      // 24:00 in 24-hour format.
      if (i == n - 1) {
        t -= 1000
        if (formats.isTwentyFourHour()) s = "24:00"
      }
      val x = timeBar.xForTime(t)
      val label = obtainLabel()
      label.text = s
      label.x = timeBar.mirrorX(x - label.width / 2 * direction)
      label.y = 0f
    }
  }

  private fun layoutLabels() {
    val day = timeBar.getTimeModel()
    val isExpanded = timeBar.isExpanded()

    labelIndex = 0
    minorLabelIndex = 0

    if (isExpanded) {
      layoutMajorLabels()
      layoutEndLabels()
    } else {
      layoutDayLabels()
    }

    hideUnusedLabels()
  }

  /**
   * Walks hours down from startIndex by d, e.g. 22, 19, 16. A label reaching left of the now
   * position stops the walk. One that overruns end goes back to the pool, and the walk retries one
   * hour earlier. Each placed label moves end to its own left edge, so labels never overlap.
   */
  private fun layoutLabelsBackward(startIndex: Int, d: Int): List<TextField> {
    val scale = requireStage().ui.scale
    val formats = TimeFormats.current
    val latestTime = timeBar.getTimeModel().getDayEnd()
    val dayStart = TimeUtil.startOfDay(latestTime)
    // Left limit: the x of the latest time plus half of the now marker width minus 8 ui-scaled
    // pixels.
    val nextTime = timeBar.xForTime(latestTime) + (timeBar.getNowMarker().width  - scale * 8)/ 2f
    var end = timeBar.xForTime(dayStart + TimeUtil.DAY)
    val ll = ArrayList<TextField>()

    var i = startIndex
    while (i > 0) {
      val time = dayStart + i * TimeUtil.HOUR
      val prevLabel = obtainLabel()
      prevLabel.alpha = 1f
      prevLabel.text = formats.formatHourLabel(time)
      val labelX = timeBar.xForTime(time)
      val atStart = labelX - prevLabel.width / 2 < nextTime
      val atEnd = labelX + prevLabel.width / 2 > end
      prevLabel.isVisible = !atStart && !atEnd
      if (atStart) break

      if (atEnd) {
        i--
        hideLastLabel()
        continue
      }

      // the next label to the left must end before this one
      end = labelX - prevLabel.width / 2f

      prevLabel.x = timeBar.mirrorX(labelX - prevLabel.width / 2 * direction)
      prevLabel.y = 0f
      if (prevLabel.isVisible) ll.add(prevLabel)

      i -= d
    }

    return ll
  }

  /**
   * Places labels at multiples of step after the latest time's hour. For hour 13 and step 5, i
   * starts at 10 and labels go to 15, 20 and 25. A label is kept only if it clears the now
   * position on the left and, with padding, the next midnight on the right; otherwise its pool
   * slot is given back.
   */
  private fun layoutLabelsStep(step: Int): List<TextField> {
    val scale = requireStage().ui.scale
    val formats = TimeFormats.current
    val latestTime = timeBar.getTimeModel().getDayEnd()
    val dayStart = TimeUtil.startOfDay(latestTime)
    val side = 40 * scale
    stripe?.let {
      it.x = timeBar.getSideMargin() - side
      it.y = 0f
      it.setSize(width - 2 * timeBar.getSideMargin() + 2 * side, height - .5f * scale)
    }
    val nextTime = timeBar.xForTime(latestTime) + (timeBar.getNowMarker().width  - scale * 8)/ 2f
    val end = timeBar.xForTime(dayStart + TimeUtil.DAY)
    val ll = ArrayList<TextField>()
    val hour = TimeUtil.getHour(latestTime)
    var i = hour / step * step // align labels to multiples of the step
    while (i < 25) {
      i += step
      val time = dayStart + i * TimeUtil.HOUR
      val prevLabel = obtainLabel()
      prevLabel.text = formats.formatHourLabel(time)
      prevLabel.alpha = 1f
      var labelX = timeBar.xForTime(time)

      prevLabel.x = timeBar.mirrorX(labelX - prevLabel.width / 2 * direction)
      prevLabel.y = 0f

      prevLabel.isVisible = labelX + prevLabel.width / 2 + computeLabelPadding() < end && labelX - prevLabel.width / 2 > nextTime
      if (!prevLabel.isVisible) {
        hideLastLabel()
      } else {
        ll.add(prevLabel)
      }
    }
    return ll
  }

  private fun layoutMajorLabels() {
    val scale = requireStage().ui.scale
    val side = 40 * scale
    stripe?.let {
      it.x = timeBar.getSideMargin() - side
      it.y = 0f
      it.setSize(width - 2 * timeBar.getSideMargin() + 2 * side, height - .5f * scale)
    }
    // fall back to a denser step, then to laying out backwards, when too few labels fit
    var list = layoutLabelsStep(5)
    if (list.size < 4) {
      // hideLabels only hides and does not rewind labelIndex, so the retry takes fresh pool slots
      // after the hidden ones.
      hideLabels(list)
      list = layoutLabelsStep(3)
    }

    if (list.size <= 1) {
      hideLabels(list)
      layoutLabelsBackward(22, 3)
    }
  }

  /**
   * Runs only once the next day is in view, that is when the current hour is at least 24 minus the
   * visible hours. It labels the next midnight just past its x. It then adds next-day hours spaced
   * by a fixed 30 scaled pixels plus padding, stopping at the first hour beyond the layer width.
   */
  private fun layoutEndLabels() {
    val scale = requireStage().ui.scale
    val formats = TimeFormats.current
    val latestTime = timeBar.getTimeModel().getDayEnd()
    val currentHour = TimeUtil.getFractionalHour(latestTime)
    val dayStart = TimeUtil.startOfDay(latestTime)

    val labelSide = 30 * scale

    if (currentHour < 24 - timeBar.getVisibleHours()) {
      return
    }

    val nextDayStart: Long = dayStart + TimeUtil.DAY
    val nextDayX: Float = timeBar.xForTime(nextDayStart) + 2 * scale
    val prevLabel = obtainLabel()
    prevLabel.text = formats.formatHourLabel(nextDayStart)
    prevLabel.x = timeBar.mirrorX(nextDayX)
    // In right-to-left layouts the label moves left by its own width.
    if (timeBar.isRtl()) prevLabel.x -= prevLabel.width
    var labelToStart = nextDayX + labelSide + computeLabelPadding()

    val end = width

    for (i in 0 until 24) {
      val time = nextDayStart + i * TimeUtil.HOUR
      val labelX = timeBar.xForTime(time)
      if (labelX > end) break
      if (labelX - labelSide / 2 > labelToStart) {
        val label = obtainLabel()
        label.text = formats.formatHourLabel(time)
        label.x = timeBar.mirrorX(labelX - label.width / 2 * direction)
        label.y = 0f
        labelToStart = labelX + labelSide + computeLabelPadding()
      }
    }
  }

  /**
   * Returns the most recently obtained label to the pool by rewinding labelIndex and hiding it, so
   * the label at that index must already exist.
   */
  private fun hideLastLabel() {
    labelIndex--
    val label = majorLabels.getChildByNameOrNull("txt_$labelIndex") as TextField
    label.isVisible = false
  }

  /**
   * Reuses the pooled label at labelIndex or creates and adds it on first use. It resets the label
   * to alpha 0.8 and visible, then advances the cursor.
   */
  private fun obtainLabel(): TextField {
    val name = "txt_$labelIndex"
    var res = majorLabels.getChildByNameOrNull(name) as TextField?
    if (res == null) {
      res = TextFieldFactory.create(fontStyle)
      res.name = name
      majorLabels.addChild(res)
    }
    res.alpha = .8f
    res.isVisible = true
    labelIndex++
    return res
  }

  /**
   * Unfocused, the stripe is white at alpha 0, so it shows only with focus, in the ui focusColor;
   * the stripe must already be set.
   */
  private fun updateStripeColor() {
    val uiManager = requireStage().ui
    var color = 0xffffff
    var alpha = 0f

    if (timeBar.hasFocus) {
      alpha = 1f
      color = uiManager.getColor("focusColor")
    }

    val stripe = checkNotNull(stripe)
    stripe.color = color
    stripe.alpha = alpha
  }

  /**
   * Sizes the now marker to 6 ui-scaled pixels wide, centered on the x of the model's day end, and
   * as tall as the stripe minus one scaled pixel.
   */
  private fun updateMinorTicks() {
    val day = timeBar.getTimeModel().dayStart
    val now = timeBar.getTimeModel().getDayEnd()
    val isVisible = timeBar.isExpanded() && (!timeBar.getTimeModel().isLive || !timeBar.isWorldEnabled)
    nowMarker.isVisible = isVisible
    if (!isVisible) return

    val uiManager = requireStage().ui
    val minorColor = uiManager.getColor("minorColor")
    val minorScale = uiManager.getAlpha("alpha")
    nowMarker.color = minorColor
    nowMarker.alpha = minorScale
    val nowX = timeBar.xForTime(now)
    nowMarker.width = 6 * uiScale
    nowMarker.x = timeBar.mirrorX(nowX - nowMarker.width / 2 * direction)
    nowMarker.y = 0f
    nowMarker.height = (checkNotNull(stripe).height - 1 * uiScale)
  }

  /**
   * In the shown code only init calls this, so the timer follows whether the model was live at
   * construction.
   */
  private fun updateTimer() {
    if (timeBar.getTimeModel().isLive) {
      timer.start()
    } else {
      timer.stop()
    }
  }

  fun markDirty2() {
    dirty = true
    requestRedraw()
  }

  override fun doDispose() {
    timeBar.location.dispatcher.removeListener(locationListener)
    timeModel.dateChanged.removeListener(clockListener)
    timeModel.dispose()
    if (CoreConfig.isTimeFormatTracked) {
      TimeFormats.changeEvent.remove(deferredUpdate)
    }
    timer.tickEvent.removeListener(timeListener)
    timer.stop()
  }

  private val styleListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      updateStripeColor()
    }
  }

  override fun doStageAdded() {
    super.doStageAdded()
    requireStage().ui.onChange.addListener(styleListener)
  }

  override fun doStageRemoved() {
    // The listener is removed before super so that requireStage still reaches the stage.
    requireStage().ui.onChange.removeListener(styleListener)
    super.doStageRemoved()
  }

  override fun doLayout() {
    direction = if (LocalizedStrings.rightToLeft) -1 else 1

    if (layoutInvalid || renderInvalid) {
      layoutLabels()
    }

    // The marker also updates on the timer's dirty flag, but only after setStripe, since its
    // height comes from the stripe.
    if ((layoutInvalid || renderInvalid || dirty) && stripe != null) {
      updateMinorTicks()
    }

    if (stripe == null) return

    updateStripeColor()
  }

  /**
   * Accepts a single stripe; later calls log severe and are ignored. Index 0 places it behind the
   * marker and the labels.
   */
  fun setStripe(stripe: ThreePartBitmap) {
    if (this.stripe != null) {
      severe("stripe already set")
      return
    }
    addChildAt(stripe, 0)
    this.stripe = stripe
    invalidateLayout()
  }
}
