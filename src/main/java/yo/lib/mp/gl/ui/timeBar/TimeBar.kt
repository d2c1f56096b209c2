/*
 * A horizontal time axis control that converts between clock time and x position and lets the user
 * change a shared Moment by dragging, swiping or stepping with keys. The four layer widgets sit in
 * an inner container, and doInit slides three background skins beneath them. doLayout sizes
 * everything and places the cursor through xForTime. There are two mappings: a collapsed one that
 * spreads one day across the inner width, and an expanded one, used while the moment is today,
 * that shows visibleHours per inner width starting at getStartMs. Touch events move the drag
 * fields from down to move to up or cancel. Listeners added in doStageAdded are removed in
 * doStageRemoved.
 */
package yo.lib.mp.gl.ui.timeBar

import kotlin.math.floor
import rs.core.p
import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.core.time.DateChangeMonitor
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.lib.mp.gl.display.NineSliceBitmap
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.UiAtlas
import yo.core.location.LocationDelta
import yo.core.location.LocationSelector
import yo.core.location.moment.MomentModel

/**
 * Expanded mode is re-synced to timeModel.isToday() on staging, after every time-model change and
 * at the end of every swipe.
 */
class TimeBar(val location: LocationSelector, val momentModel: MomentModel) : UiControl() {
    /**
     * Fired by setExpandedState with the new expanded flag, not with the scroll-lock flag.
     */
    val scrollLockState = FunctionSignal<Boolean>()
    private var dragEndSignal = FunctionSignal<Any?>()
    /**
     * All mapping, drag and key steps read and write this Moment.
     */
    private var timeModel: Moment = Moment()

    override val styleClass: String? = "TimeBar"

    /**
     * Ticks every 60000 ms to move the cursor and relayout; started only if timeModel was live
     * when updateMinuteTimer ran in init.
     */
    private var minuteTimer: RsTimer = RsTimer(60000)
    private val container = DisplayObjectContainer()
    private val innerContainer = DisplayObjectContainer()
    private var background: DisplayObject? = null
    /**
     * The four layers are added to innerContainer in this order; doInit later inserts the skins at
     * index 0, so the skins end up before all of them.
     */
    private val dayBar = TimeLayer(this)
    private val nightBar = WeatherLayer(this)
    private val hourBar = TemperatureLayer(this)
    private val nowMarker = CursorLayer(this)
    lateinit var todaySkin: AlphaSkin
    lateinit var todayBackSkin: AlphaSkin
    lateinit var tomorrowSkin: AlphaSkin
    private var expanded = false
    private var limitButton: ButtonWidget? = null
    private var dragOffset = 0f
    private var labelSpacing = 8f
    private var labelOffset = -31f
    /**
     * Horizontal padding on each side; most inner widths here are getWidth() - 2 * sideMargin.
     */
    private var sideMargin = 50f

    /**
     * Stays NaN until setPixelsPerHour is called, and getVisibleWidth returns 0 while it is NaN.
     */
    private var pixelsPerHour: Float = Float.NaN
    private var isScrollLocked = false
    private var isSwiping = false
    /**
     * Null means no drag is active; the move and up handlers return early while it is null.
     */
    private var dragStartPoint: Point2? = null
    /**
     * Time under the press point, re-based when the scroll lock engages so panning continues
     * without a jump.
     */
    private var dragStartMs: Long = 0
    private lateinit var dateChangeMonitor: DateChangeMonitor
    /**
     * Drag results at or below this value put the moment back to live instead of setting a time.
     */
    private var dragLimitMs: Long = 0
    private val skinAtlasLazy by lazy { requireStage().textStyle }

    /**
     * Visible width in clock hours.
     */
    private var visibleHours = 15f

    /**
     * -1 turns the "forecast is limited" hint off; any other value is an hour threshold checked in
     * doLayout.
     */
    private var highlightHours = -1

    private val timeChangeListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            // updateNowMarker calls requireStage, so ticks that arrive while unstaged are dropped.
            if (stage == null) return
            updateNowMarker()
            invalidateLayout()
        }
    }

    private val motionListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(event: TouchEvent) {
            val actionIndex = event.actionIndex2
            if (actionIndex > 1 && !isScrollLocked) {
                // more than one pointer while the scroll is not locked - drop the drag
                dragStartPoint = null
                event.isHandled = true
                return
            }

            if (event.isCancel) {
                cancelDrag(event)
                return
            }

            if (event.isDown) {
                // Only the first pointer may begin a drag.
                if (event.actionIndex2 != 1) return
                startDrag(event)
                return
            }
            if (event.isMove) {
                handleDragMove(event)
                return
            }
            if (event.isUp) {
                dragSwipeEnd(event)
            }
        }
    }

    init {
        // Right-to-left only takes effect when the locale is also RTL (see isRtl).
        rtl = true
        name = "TimeBar"
        isInteractive = true
        handlesMotion = true
        setFocusRequested(true)
        minuteTimer.tickEvent.add(timeChangeListener)
        container.addChild(innerContainer)
        innerContainer.addChild(dayBar)
        innerContainer.addChild(nightBar)
        innerContainer.addChild(hourBar)
        innerContainer.addChild(nowMarker)
        addMotionListener()
        updateMinuteTimer()
        addChild(container)
    }

    /**
     * Time at [x] when the timeline is expanded.
     */
    private fun timeAtXWide(x: Float): Long {
        val width = timelineWidth()
        val dayStartMs: Long = TimeUtil.startOfDay(getStartMs())
        return if (startHour() < 24 - visibleHours) {
            // all day fits the timeline
            val dh = (24 - startHour()) * (x - this.sideMargin) / width
            (getStartMs() + dh * 3600_000).toLong()
        } else if (x < dayEndX()) {
            (getStartMs() + 3600_000 * (x - leftEdgeX()) / pixelsPerHourBase2()).toLong()
        } else {
            val dx = x - this.dayEndX()
            val dh = 24 + dx / extraPixelsPerHour()
            (dayStartMs + dh * 3600_000).toLong()
        }
    }

    private fun onKey(e: KeyEvent2) {
        val keyCode = e.keyCode
        val action = e.action
        // Acts only when action is 0; keyCode 21 steps back and 22 steps forward, and other codes
        // pass through unconsumed.
        if (action == 0) {
            when (keyCode) {
                21 -> {
                    stepBack(e)
                    e.consumed = true
                }
                22 -> {
                    stepForward(e)
                    e.consumed = true
                }
            }
        }
    }

    private fun dayEndX(): Float = this.sideMargin + this.contentWidth()

    /**
     * Equals visibleWidth(), because contentWidth is visibleWidth * hoursSpan.
     */
    private fun pixelsPerHourBase2(): Float = this.contentWidth() / this.hoursSpan()

    /**
     * Never shorter than the hours needed to fill getVisibleWidth. For example, with visibleWidth
     * 60 px/h, h = 2 and getVisibleWidth 300, 120 < 300, so the span becomes 5 hours.
     */
    private fun hoursSpan(): Float {
        val h = 24 - this.startHour()
        return if (this.visibleWidth() * h < this.getVisibleWidth()) this.getVisibleWidth() / this.visibleWidth() else h
    }

    private fun contentWidth(): Float = this.visibleWidth() * this.hoursSpan()

    /**
     * The inner width is spread over 30 hours for times after the day end.
     */
    private fun extraPixelsPerHour(): Float = (this.getWidth() - this.sideMargin * 2) / 30f

    /**
     * Inverse of timeAtXWide. In the all-day case, any time at or after the next midnight clamps
     * to the full width.
     */
    private fun xForTimeWide(time: Long): Float {
        val todayStartMs: Long = TimeUtil.startOfDay(getStartMs())
        var h = (time - getStartMs()) / 3600_000f
        val baseX = this.sideMargin
        if (isAllDayVisible()) {
            if (time >= todayStartMs + 86400_000) return this.getWidth()
            return baseX + h / (24 - this.startHour()) * (this.getWidth() - this.sideMargin * 2)
        }

        val x0: Float
        val ppl: Float
        if (time < todayStartMs + 86400_000) {
            x0 = this.leftEdgeX()
            ppl = this.pixelsPerHourBase2()
        } else {
            x0 = this.dayEndX()
            h -= 24 - this.startHour()
            ppl = this.extraPixelsPerHour()
        }
        return x0 + h * ppl
    }

    /**
     * Tracks the layoutEvent subscription so onKey is never subscribed or unsubscribed twice.
     */
    private var isKeyListening = false
    /**
     * Keys are listened to only while the control has focus; this runs from the isFocused setter
     * and on staging.
     */
    private fun updateStageListeners() {
        if (stage == null) return
        val needs = hasFocus
        if (isKeyListening == needs) return
        isKeyListening = needs
        if (needs) {
            requireStage().layoutEvent.subscribe(this::onKey)
        } else {
            requireStage().layoutEvent.unsubscribe(this::onKey)
        }
    }

    private fun onDateChanged(data: Any?) {
        updateNowMarker()
        dayBar.invalidateLayout()
        hourBar.invalidateLayout()
        nightBar.invalidateLayout()
        // getStartMs derives from getDayEnd, so the cache must be cleared before the relayout.
        timeModel.clearDayEndCache()
        invalidateLayout()
    }

    private fun cancelDrag(event: TouchEvent) {
        this.setScrollLocked(false)
        this.isSwiping = false
        dragStartPoint = null
        this.dragEndSignal.fire(null)
    }

    /**
     * Leaves the scroll lock off; it engages later in handleDragMove once a pressed move arrives.
     */
    private fun startDrag(event: TouchEvent) {
        this.setScrollLocked(false)
        this.isSwiping = false
        val startPoint = Point2(event.pointerX, event.pointerY)
        this.globalToLocal(startPoint, startPoint)
        dragStartPoint = startPoint
        this.dragLimitMs = TimeUtil.toMillis(timeModel.getDayEnd())
        this.dragStartMs = timeAtX(mirrorX(startPoint.data[0]))
    }

    private fun stepBack(e: KeyEvent2) {
        // Steps are 30 minutes without modifiers and 60 minutes with any modifier.
        val step: Long = if (e.modifiers == 0) 1800_000 else 3600_000
        val newLocalTimeMs = this.timeModel.localTimeMs - step
        // If stepping back would not stay after getStartMs, a live unmodified press moves focus
        // back; otherwise the moment goes live.
        if (newLocalTimeMs > getStartMs()) timeModel.setLocalTimeMs(newLocalTimeMs)
        else if (timeModel.isLive && e.modifiers == 0) {
            requireStage().ui.focusManager.moveFocusBack()
        } else timeModel.setLive()
    }

    private fun stepForward(e: KeyEvent2) {
        val step: Long = if (e.modifiers == 0) 1800_000 else 3600_000
        // Adds the step with no upper limit check.
        this.timeModel.setLocalTimeMs(this.timeModel.localTimeMs + step)
    }

    /**
     * A hovered move while unlocked marks a swipe. A pressed move while not swiping locks the
     * scroll and re-bases. Only locked moves change the time: the start-to-current difference from
     * timeAtX is added to dragStartMs.
     */
    private fun handleDragMove(event: TouchEvent) {
        val pointerX = event.pointerX
        val pointerY = event.pointerY
        val point = Point2(pointerX, pointerY)
        this.globalToLocal(point, point)
        var dragStartPoint = this.dragStartPoint ?: return
        val dx = point.data[0] - dragStartPoint.data[0]
        if (!isScrollLocked && event.isHovered) {
            isSwiping = true
        }
        if (!isScrollLocked && !isSwiping && event.isPressed) {
            this.setScrollLocked(true)
            // reset drag base on time axis to continue pan gesture without jump
            this.dragStartMs = this.timeAtX(this.mirrorX(point.data[0]))
            this.dragStartPoint = point
            dragStartPoint = point
        }
        if (!isScrollLocked) return
        val startTime = timeAtX(dragStartPoint.data[0])
        val currentTime = timeAtX(point.data[0])
        val dt = currentTime - startTime
        val newLocalTime = this.dragStartMs + dt
        p("dx=$dx, localMs, hours=${(newLocalTime % 86400_000).toFloat() / 3600_000}")
        if (newLocalTime > dragLimitMs) timeModel.setLocalTimeMs(newLocalTime)
        else timeModel.setLive()
        timeModel.notifyChanged()
    }

    private fun dragSwipeEnd(event: TouchEvent) {
        // Action 3 returns without resetting any drag state.
        if (event.action == 3)
                return
        val dragStartPoint = this.dragStartPoint ?: return
        val point = Point2(event.pointerX, event.pointerY)
        this.globalToLocal(point, point)
        // A quick flick with no lock and no swipe treats dx as a fraction of a full day. For
        // example, an inner width of 900 and dx 225 give 0.25 day, or 6 h; in RTL the sign flips.
        if (!isScrollLocked && !isSwiping) {
            val containerWidth = this.getWidth() - this.sideMargin * 2
            val dx = point.data[0] - dragStartPoint.data[0]
            val msOffset: Long = (this.getDirectionSign() * dx / containerWidth * 86400_000).toLong()
            val newLocalTime = this.dragStartMs + msOffset

            if (newLocalTime > dragLimitMs) timeModel.setLocalTimeMs(dragStartMs + msOffset)
            else timeModel.setLive()
            timeModel.notifyChanged()
        }
        // Cleanup runs for both the flick and the locked-pan paths, and the analytics event is
        // sent on each completed release.
        updateExpandedState()
        this.setScrollLocked(false)
        isSwiping = false
        this.dragStartPoint = null
        this.dragEndSignal.fire(null)
        Analytics.sendEvent("time_bar_swipe", null)
    }

    /**
     * Pushes the state to the stage updater only on change, which lets other scrollers pause while
     * the bar pans.
     */
    private fun setScrollLocked(value: Boolean) {
        if (this.isScrollLocked == value) return
        this.isScrollLocked = value

        p("TimeBar, before isScrollLocked=$value")

        this.requireStage().updater.scrollLockedProperty.value = value
    }

    private fun addMotionListener() {
        this.onMotion.add(motionListener)
    }

    private fun removeMotionListener() {
        this.onMotion.remove(motionListener)
    }

    private val colorsChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateColors()
        }
    }

    private val timeModelListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            dayBar.markDirty2()
            updateNowMarker()
            updateExpandedState()
        }
    }

    private val locationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val delta = (value as DeltaEvent).delta as LocationDelta
            // Relayout happens only for deltas touching all, weather, current or info.
            if (!delta.all && delta.weather == null && !delta.current && delta.infoChanged == null) return
            invalidateLayout()
        }
    }

    private val dateChangeHandler: (Any?) -> Unit = { onDateChanged(it) }

    /**
     * Posted to threadController, so debug time changes are handled on that thread instead of the
     * caller's.
     */
    private val applyColorsTask: () -> Unit = {
        threadController.post {
            timeModel.clearDayEndCache()
            updateNowMarker()
            dayBar.markDirty2()
        }
    }


    fun isRtl(): Boolean = this.rtl && LocalizedStrings.rightToLeft

    fun getSideMargin(): Float = this.sideMargin

    fun getHourBar(): TemperatureLayer = this.hourBar

    /**
     * Collapsed mode maps the inner width to one day from dayStart. For example, with width 1000
     * and margin 50, timelineWidth is 900, and x 500 gives dayStart + 0.5 * 86400000, i.e. +12 h.
     */
    fun timeAtX(x: Float): Long {
        val startTime = timeModel.dayStart
        val width = this.timelineWidth()
        return if (!expanded) (startTime + 86400_000 * (x - this.sideMargin) / width).toLong() else this.timeAtXWide(x)
    }

    fun getDayBar(): TimeLayer = this.dayBar

    fun getNextDayMs(): Long = this.timeModel.dayStart + TimeUtil.DAY

    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            // On a real focus change this recolors the cursor, relayouts the day labels and
            // toggles the key subscription.
            if (super.isFocused == value) return
            super.isFocused = value
            nowMarker.applyColors()
            dayBar.invalidateLayout()
            updateStageListeners()
        }

    /**
     * Next midnight minus hoursSpan hours.
     */
    fun getWindowStartMs(): Long = this.getNextDayMs() - (this.hoursSpan() * 3600000).toLong()

    fun getSkinAtlas(): UiAtlas = this.skinAtlasLazy

    fun xForTime(time: Long): Float {
        if (!expanded) {
            // Fraction of a day since dayStart; unlike timeAtX, the width here is not truncated to
            // an integer.
            val f = (time - timeModel.dayStart) / 3600_000f / 24f
            return this.sideMargin + f * (this.getWidth() - this.sideMargin * 2)
        }
        return this.xForTimeWide(time)
    }

    fun isExpanded(): Boolean = expanded

    /**
     * Same test used by timeAtXWide and timelineWidth to choose the all-day mapping.
     */
    fun isAllDayVisible(): Boolean = this.startHour() < 24 - this.visibleHours

    override fun doDispose() {
        if (!nowMarker.isDisposed) {
            nowMarker.dispose()
        }
        // Stops the timer and releases the scroll lock, so the stage's scrollLockedProperty is not
        // left true.
        minuteTimer.tickEvent.remove(timeChangeListener)
        minuteTimer.stop()
        removeMotionListener()
        setScrollLocked(false)
    }

    /**
     * The three skins are lateinit and must be assigned before init. Each insert at index 0 gives
     * the final order tomorrowSkin, todaySkin, todayBackSkin, then the layers.
     */
    override fun doInit() {
        super.doInit()
        innerContainer.addChildAt(todayBackSkin, 0)
        innerContainer.addChildAt(todaySkin, 0)
        innerContainer.addChildAt(tomorrowSkin, 0)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().ui.onChange.add(colorsChangeListener)
        // A new monitor is made on each staging and disposed in doStageRemoved.
        dateChangeMonitor = DateChangeMonitor(timeModel)
        dateChangeMonitor.dayChangeEvent.subscribe(dateChangeHandler)
        setExpandedState(timeModel.isToday())

        timeModel.changeEvent.add(timeModelListener)
        location.dispatcher.add(locationListener)
        if (CoreConfig.debug) {
            TimeUtil.onDebugTimeChange.subscribe(applyColorsTask)
        }
        updateStageListeners()
        updateColors()
    }

    override fun doStageRemoved() {
        requireStage().ui.onChange.remove(colorsChangeListener)
        if (isKeyListening) {
            requireStage().layoutEvent.unsubscribe(this::onKey)
            isKeyListening = false
        }
        dateChangeMonitor.dayChangeEvent.unsubscribe(dateChangeHandler)
        dateChangeMonitor.dispose()
        timeModel.changeEvent.remove(timeModelListener)
        if (CoreConfig.debug) {
            TimeUtil.onDebugTimeChange.unsubscribe(applyColorsTask)
        }
        location.dispatcher.remove(locationListener)
        super.doStageRemoved()
    }

    fun mirrorX(x: Float): Float {
        // Flips x around the full width in RTL; the cursor and drag start use it.
        if (isRtl()) return this.getWidth() - x
        return x
    }

    fun setPixelsPerHour(value: Float) {
        if (this.pixelsPerHour == value) return
        this.pixelsPerHour = value
        invalidateLayout()
    }

    fun getDirectionSign(): Int {
        return if (isRtl()) -1 else 1
    }

    fun setLabelSpacing(value: Float) {
        this.labelSpacing = value
    }

    fun setLabelOffset(value: Int) {
        // The int is compared as a float, so the same value causes no recolor.
        if (this.labelOffset == value.toFloat()) return
        this.labelOffset = value.toFloat()
        updateColors()
    }

    fun setHighlightHours(value: Int) {
        if (this.highlightHours == value) return
        this.highlightHours = value
        invalidateLayout()
    }

    fun setVisibleHours(value: Float) {
        if (this.visibleHours == value) return
        this.visibleHours = value
        invalidateLayout()
    }

    fun setSideMargin(value: Float) {
        this.sideMargin = value
    }

    /**
     * While scroll-locked the control reports the motion as not handled.
     */
    override fun isMotionHandled(event: TouchEvent): Boolean = super.isMotionHandled(event) && !isScrollLocked

    fun collapse() {
        setExpandedState(false)
    }

    fun getNowMarker(): CursorLayer = this.nowMarker

    fun getVisibleWidth(): Float {
        if (!pixelsPerHour.isNaN()) {
            val dp = requireStage().ui.scale
            // For example, pixelsPerHour 200, sideMargin 50 and ui scale 2 give 200 - 50 + 40 =
            // 190.
            return pixelsPerHour - sideMargin + dp * 20
        }
        return 0f
    }

    fun getVisibleHours(): Float = this.visibleHours

    fun getTimeModel(): Moment = this.timeModel

    override fun doLayout() {
        super.doLayout()
        val stage = stage ?: return
        val dp = stage.ui.scale

        // Relies on super.doLayout not clearing these flags first; a clean layout skips all
        // repositioning.
        if (!layoutInvalid && !renderInvalid) return

        background?.let { DisplayUtils.setSize(it, getWidth(), getHeight()) }
        val marginAbove = 2 * dp
        nightBar.setWidth(this.getWidth())
        nightBar.validate()
        nightBar.x = 0f
        // nightBar sits at the top, dayBar is bottom-aligned, and hourBar sits directly above
        // dayBar, overlapped by marginAbove.
        nightBar.y = floor(marginAbove)

        dayBar.alpha = if (isWorldEnabled) 1f else 0.5f
        dayBar.setWidth(this.getWidth())
        dayBar.validate()
        dayBar.x = 0f
        dayBar.y = Math.floor((this.getHeight() - dayBar.getHeight()).toDouble()).toFloat()

        hourBar.setWidth(this.getWidth())
        hourBar.validate()
        hourBar.x = 0f
        hourBar.y = floor(dayBar.y - hourBar.getHeight() + marginAbove)

        val nowTime = timeModel.localTimeMs
        var needLimitHint = false
        // The hint shows once the hours between now and getStartMs reach highlightHours.
        if (highlightHours != -1) {
            needLimitHint = TimeUtil.hoursBetween(nowTime, getStartMs()) >= highlightHours
        }
        var firstWidth = this.getWidth().toInt()
        this.tomorrowSkin.isVisible = timeModel.isToday()
        // When expanded, todaySkin ends at next midnight's x, and tomorrowSkin fills the rest only
        // when that midnight falls inside the width.
        if (expanded) {
            val endTimeX = xForTime(TimeUtil.startOfDay(getStartMs()) + 24 * 3600_000)
            val dayEndTimeX = endTimeX - dragOffset
            firstWidth = dayEndTimeX.toInt()

            TimeUtil.startOfDay(getStartMs())
            val overflows: Boolean = endTimeX - this.sideMargin < this.getWidth()
            tomorrowSkin.isVisible = overflows
            val itemX = endTimeX.toInt()
            tomorrowSkin.x = if (isRtl()) 0f else itemX.toFloat()
            DisplayUtils.setSize(tomorrowSkin, this.getWidth() - itemX, this.getHeight())
        }
        // Collapsed rounds both ends; expanded rounds only the left end in LTR or the right end in
        // RTL. On TV the bottom corners of todaySkin stay overridden.
        val leftRoundRect = !this.isRtl() || !expanded
        val rightRoundRect = this.isRtl() || !expanded
        todaySkin.x = if (isRtl()) this.getWidth() - firstWidth else 0f
        DisplayUtils.setSize(todaySkin, firstWidth.toFloat(), this.getHeight())
        val t = todaySkin.body as NineSliceBitmap
        t.setCornerOverride(NineSliceBitmap.Companion.Corner.TOP_LEFT, !leftRoundRect)
        t.setCornerOverride(NineSliceBitmap.Companion.Corner.BOTTOM_LEFT, !(leftRoundRect && !DeviceInfo.isTv()))
        t.setCornerOverride(NineSliceBitmap.Companion.Corner.TOP_RIGHT, !rightRoundRect)
        t.setCornerOverride(NineSliceBitmap.Companion.Corner.BOTTOM_RIGHT, !(rightRoundRect && !DeviceInfo.isTv()))
        todayBackSkin.x = todaySkin.x
        DisplayUtils.setSize(todayBackSkin, firstWidth.toFloat(), this.getHeight())
        val s = todayBackSkin.body as NineSliceBitmap
        s.setCornerVisible(NineSliceBitmap.Companion.Corner.TOP_LEFT, !leftRoundRect)
        s.setCornerVisible(NineSliceBitmap.Companion.Corner.BOTTOM_LEFT, !leftRoundRect)
        s.setCornerVisible(NineSliceBitmap.Companion.Corner.TOP_RIGHT, !rightRoundRect)
        s.setCornerVisible(NineSliceBitmap.Companion.Corner.BOTTOM_RIGHT, !rightRoundRect && (!DeviceInfo.isTv() || expanded))

        if (needLimitHint) {
            var limitButton = this.limitButton
            // The button is built once, kept as a child, and afterwards only shown or hidden.
            if (limitButton == null) {
                limitButton = createLimitButton()
                this.limitButton = limitButton
                this.addChild(limitButton)
            }
            limitButton.validate()
            limitButton.x = this.getWidth() / 2f - limitButton.getWidth() / 2
            // Vertically centered between the top and the bottom of hourBar.
            limitButton.y = (hourBar.y + hourBar.getHeight()) / 2f - limitButton.getHeight() / 2
        }
        limitButton?.isVisible = needLimitHint
        updateNowMarker()
        updateColors()
    }

    private fun leftEdgeX(): Float {
        // Since pixelsPerHourBase2 equals visibleWidth, this is sideMargin + visibleWidth *
        // (hoursSpan - remaining hours). For example, 60 px/h with span 5 and 2 remaining hours
        // gives sideMargin + 180.
        return dayEndX() - (24 - startHour()) * pixelsPerHourBase2()
    }

    private fun updateColors() {
        val stage = this.stage ?: return
        val ui = stage.ui
        val color = ui.getColor("minorColor")
        val alpha = ui.getAlpha("alpha")
        val worldAlpha = if (isWorldEnabled) alpha else alpha * 0.5f
        this.hourBar.color = color
        this.hourBar.alpha = worldAlpha
        nightBar.color = 0xffffff
        nightBar.alpha = worldAlpha
        val labels = this.dayBar.majorLabels
        // A focused bar shows white labels at full alpha; otherwise the labels use minorColor and
        // the world alpha.
        labels.setColorLight(if (hasFocus) 0xffffff else color)
        labels.alpha = if (hasFocus) 1f else worldAlpha
    }

    private fun updateNowMarker() {
        val dp = this.requireStage().ui.scale

        nowMarker.isVisible = isWorldEnabled
        nowMarker.setDark(timeModel.isLive)
        nowMarker.validate()
        var x = xForTime(timeModel.localTimeMs)
        x = mirrorX(floor(x))
        // The position is floored before mirroring, so the RTL cursor lands on whole pixels too.
        nowMarker.x = x
        nowMarker.y = Math.floor((dayBar.y + dayBar.getHeight() / 2).toDouble()).toFloat() - dp * 1f
    }

    private fun updateExpandedState() {
        setExpandedState(timeModel.isToday())
    }

    private fun setExpandedState(value: Boolean) {
        // Returns without signalling when the state is unchanged, so scrollLockState fires only on
        // real switches.
        if (this.expanded == value) return
        this.expanded = value
        this.scrollLockState.fire(value)
        invalidateLayout()
    }

    private fun timelineWidth(): Float {
        val width: Float
        if (!expanded) {
            width = this.getWidth() - this.sideMargin * 2
        } else {
            if (startHour() < 24 - visibleHours) {
                width = this.getWidth() - this.sideMargin * 2
            } else {
                // For example, width 1000, margin 50, visibleHours 15 and startHour 20 give 900 *
                // 4 / 15 = 240; the result is truncated to whole pixels.
                width = (this.getWidth() - this.sideMargin * 2) * (24 - startHour()) / this.visibleHours
            }
        }
        return width.toInt().toFloat()
    }

    /**
     * Pixels per clock hour in expanded mode.
     */
    private fun visibleWidth(): Float = (this.getWidth() - this.sideMargin * 2) / this.visibleHours

    private fun startHour(): Float = TimeUtil.hourOfDay(getStartMs())

    private fun updateMinuteTimer() {
        if (timeModel.isLive) {
            minuteTimer.start()
        } else minuteTimer.stop()
    }

    /**
     * Cascades to the three bar layers but not to nowMarker, which updateNowMarker repositions in
     * doLayout.
     */
    override fun invalidateLayout() {
        nightBar.invalidateLayout()
        hourBar.invalidateLayout()
        dayBar.invalidateLayout()
        super.invalidateLayout()
    }

    private fun createLimitButton(): ButtonWidget {
        val stage = this.requireStage()
        val dp = stage.ui.scale
        val button = ButtonWidget()
        // Shown in the pressed state and non-interactive, so it works as a static label over the
        // bars.
        button.isInteractive = false
        button.name = "RsButtonTransparent"
        button.init()
        // The label is made when the button is staged (a fresh button has none).
        button.setLabelText(LocalizedStrings.translate("Weather forecast is limited"))
        val icon = rs.lib.mp.pixi.TextureBitmap(getSkinAtlas().getTexture("lock"))
        icon.alpha = 0.2f
        button.icon = icon
        button.setPadding(5 * dp)
        button.state = ButtonWidget.PRESSED
        return button
    }

    /**
     * Every expanded-mode offset is measured from this value, which comes from the moment's
     * getDayEnd.
     */
    private fun getStartMs(): Long = TimeUtil.toMillis(timeModel.getDayEnd())

    companion object
}
