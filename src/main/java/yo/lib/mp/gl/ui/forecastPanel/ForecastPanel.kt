/*
 * Shows the selected location's forecast as a horizontally scrolling strip of day tiles, one tile
 * per day starting at the forecast's now time. Location changes, the day-change timer and becoming
 * visible all call reloadDays, which refreshes startDate and dayCount and invalidates layout.
 * doLayout then sizes the tiles, builds the strip through layoutTiles and configures the
 * FlickScroller. The Moment in dateRange is the shared selected date: key presses, setDate and
 * resetToToday move it, and its change event runs updateSelection to mark the matching tile.
 * doInit must run before layout or disposal, and timeBar must be assigned before the panel reaches
 * a stage, since doStageAdded subscribes to it.
 */
package yo.lib.mp.gl.ui.forecastPanel

import kotlin.math.floor
import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.core.unit.UnitSystems
import rs.lib.mp.color.HslColor
import rs.lib.mp.gl.ui.FlickScroller
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.core.location.LocationDelta
import yo.core.location.LocationSelector
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.timeBar.TimeBar

class ForecastPanel(val location: LocationSelector) : UiControl() {
  override val styleClass: String = "ForecastPanel"

  @JvmField
  var visibleDays = 8
  private var overlayVisible = false
  private var marginsEnabled = true
  private var tileSize: Float = 150f

  private var tintColor: Int = 0xffffff
  private var backgroundAlpha: Float = .5f

  @JvmField
  var backgroundColor: HslColor = HslColor()
  /**
   * -1 means no highlight; otherwise tiles from this index up to the forecast's dayCount are drawn
   * highlighted in layoutTiles.
   */
  private var highlightIndex = -1

  /**
   * -1 when nothing is selected; otherwise the child index of selectedTile in tileContainer.
   */
  private var selectedIndex = -1
  private var fillWidth = false

  @JvmField
  var tileMargin: Int = 0

  @JvmField
  var weatherIcon: FrameSequenceTexture

  private var overlay: ForecastOverlay? = null
  private lateinit var swipeController: FlickScroller
  private var autoSelect = false

  /**
   * day count for currently selected location
   */
  private var dayCount = 0

  /**
   * number of days to be visible at the time
   */
  private var visibleTileCount = 0

  /**
   * first day to show on forecast
   */
  private var startDate = 0L

  private var leftMarginView: Quad? = null
  private var rightMarginView: Quad? = null
  private var selectionFrame: Quad? = null

  /**
   * tile of selected item
   */
  var selectedTile: ForecastDayTile? = null
    private set
  /**
   * Number of whole tiles that fit across the panel, computed in doLayout; used as the scroller's
   * page size and in scrollToSelected.
   */
  private var columnCount = 0
  /**
   * Fractional width per tile; layoutTiles floors running sums of it so the whole-pixel tile
   * widths still add up to the full strip.
   */
  private var tileWidth = 0f
  private lateinit var liveDateChangeTimer: RsTimer
  /**
   * Total strip width from the last layoutTiles pass; the right margin is placed there in
   * left-to-right layouts.
   */
  private var contentWidth2 = 0f
  private var fixedLayout = false
  private var forceVisible = false
  private var tileFocused = false

  /**
   * Vertical gap between a tile's title and its weather row.
   */
  @JvmField
  var tileSpacing = 0f
  lateinit var timeBar: TimeBar
  /**
   * Selected date; "live" follows the real time. Its change event drives updateSelection.
   */
  private val dateRange = Moment()
  /**
   * Tiles are kept here after removeAllTiles and reused by position, so pooled tile i always
   * returns to slot i.
   */
  private val tilePool = ArrayList<ForecastDayTile>()
  private val rootContainer: DisplayObjectContainer
  private val contentContainer: DisplayObjectContainer
  private val scrollContent: DisplayObjectContainer
  private val tileContainer: UiControl

  /**
   * Moves the strip by whole pixels and re-culls tiles on every scroll position change.
   */
  private val swipeChangeListener = ObjectEventListener<Any?> {
    setContentOffset(swipeController.contentOffset)
  }
  private val emptyListener = EmptyEventListener()
  /**
   * A unit system change drops all tiles on the next pass so layout re-adds them and refreshes
   * their content.
   */
  private val threadListener = ObjectEventListener<Any?> {
    threadController.postLater {
      removeAllTiles()
      this.invalidateLayout()
    }
  }

  private val localeListener: () -> Unit = {
    scheduleClearAndInvalidate(this)
  }
  private val timeZoneListener: () -> Unit = {
    scheduleTimeRefresh(this)
  }

  /**
   * Reloads only when the whole location changed, its info changed, or the weather's forecast part
   * changed; other deltas are ignored. The casts fail for any event that is not a DeltaEvent
   * carrying a LocationDelta.
   */
  private val locationListener = ObjectEventListener<Any?> { value ->
    val delta = (value as DeltaEvent).delta as LocationDelta
    val weather = delta.weather
    if (delta.all || delta.infoChanged != null || weather != null && (weather.all || weather.forecast)) {
      reloadDays()
    }
  }

  private val dateChangeListener = ObjectEventListener<Moment> {
    updateSelection()
  }

  private val timeBarChangeListener: (Moment) -> Unit = { _ ->
    updateSelection()
  }

  private val pausedTimeListener: (Boolean) -> Unit = {
    updateSelection()
  }

  private val timerListener = ObjectEventListener<RsTimer> {
    reloadDays()
  }

  private val themeListener = ObjectEventListener<Any?> {
    updateColors()
  }

  /**
   * The left limit is the start of the real GMT day plus one day. Stepping back to or before it
   * returns the date to live. If the date is already live and this is the first press rather than
   * a key repeat, focus leaves the panel instead, so holding the key keeps the panel at live.
   */
  private fun handleLeftKey(e: KeyEvent2) {
    val today = TimeUtil.startOfDay(TimeUtil.gmtOf(dateRange.getRealTime())) + 86400000L
    // normalize time and move back one day
    // check left limit
    val day = dateRange.getLocalTime() - 86400000L
    if (day <= today) {
      if (dateRange.isLive() && e.getRepeatCount() == 0) {
        requireStage().ui.focusManager.moveFocusBack()
        return
      }
      dateRange.setLive()
    } else {
      dateRange.setLocalTime(day)
      dateRange.notifyChanged()
    }
  }

  /**
   * Has no right limit; the date can move past the last tile, and findSelectedDayIndex then
   * reports no selection.
   */
  private fun moveForwardOneDay() {
    dateRange.setLocalTime(dateRange.getLocalTime() + 86400000L)
    dateRange.notifyChanged()
  }

  private fun onKey(e: KeyEvent2) {
    val keyCode = e.keyCode
    // Only action 0 events are handled; other actions and keys pass through unconsumed.
    if (e.action == 0) {
      when (keyCode) {
        // DPAD left
        21 -> {
          handleLeftKey(e)
          e.consumed = true
        }

        // DPAD right
        22 -> {
          moveForwardOneDay()
          e.consumed = true
        }
      }
    }
  }

  /**
   * listening to scroll of actual tape
   */
  private fun setContentOffset(f: Float) {
    scrollContent.x = floor(f.toDouble()).toFloat()
    updateTileVisibility()
  }

  /**
   * scroll content to make currently selected index in the viewport
   */
  private fun scrollToSelected() {
    val selectedIndex = this.selectedIndex
    if (selectedIndex == -1) return
    // A result of 0 means no scrolling is needed. Otherwise the target cell is shifted by
    // (columnCount - 1) times the result and clamped to 0..visibleTileCount-1. For example,
    // selectedIndex 9, columnCount 5 and a result of 1 give cell 13, and a result of -1 gives cell
    // 5. The sign is flipped in right-to-left layouts.
    var lo = swipeController.getCellVisibility(selectedIndex.toFloat())
    if (LocalizedStrings.isRtl) lo = -lo
    if (selectedIndex == -1) {
      swipeController.currentIndex = 0
    } else {
      if (lo == 0f) return
      var index = (selectedIndex + (columnCount - 1) * lo).toInt()
      if (index < 0) index = 0
      if (index > visibleTileCount - 1) index = visibleTileCount - 1
      swipeController.scrollToCell(index)
    }
  }

  private fun scheduleClearAndInvalidate(forecastPanel: ForecastPanel) {
    // Posted through threadController rather than run inline inside the locale callback.
    threadController.postTask { forecastPanel.clearAndInvalidate() }
  }

  private fun clearAndInvalidate() {
    removeAllTiles()
    invalidateLayout()
  }

  private fun scheduleTimeRefresh(forecastPanel: ForecastPanel) {
    threadController.postTask { forecastPanel.refreshTimeAndTiles() }
  }

  private fun refreshTimeAndTiles() {
    // Re-reads the forecast's now time, because the debug clock changed which day comes first.
    startDate = location.weatherLocation.forecast.nowTime
    removeAllTiles()
    invalidateLayout()
  }

  /**
   * updating list of days which general info : day count, start date, etc
   * after location day list change
   */
  private fun reloadDays() {
    // No location id is an error; missing location info only means there is nothing to show yet.
    if (location.getCurrentLocationId() == null) {
      throw RuntimeException("locationId is null")
    }
    if (location.getCurrentInfo() == null) return
    // The panel's date is read in the location's zone, as its tiles' times are.
    dateRange.setTimeZone(checkNotNull(location.getCurrentInfo()).timeZone)
    // Restarted on every reload, so the timer always targets the next day boundary from now.
    scheduleDayChangeTimer()
    startDate = location.weatherLocation.forecast.nowTime
    dayCount = getDayCount()
    invalidateLayout()
  }

  /**
   * The nesting is this → rootContainer → scrollContent, which the scroller moves →
   * contentContainer, which also holds the margin quads → tileContainer, a gapless stretched
   * horizontal layout of tiles.
   */
  init {
    name = "ForecastPanel"
    isInteractive = true
    setFocusRequested(true)
    rootContainer = DisplayObjectContainer()
    addChild(rootContainer)
    scrollContent = DisplayObjectContainer()
    rootContainer.addChild(scrollContent)
    contentContainer = DisplayObjectContainer()
    contentContainer.name = "content"
    scrollContent.addChild(contentContainer)
    val layout: HorizontalLayout = HorizontalLayout()
    layout.stretch = true
    layout.setGap(0f)
    val box = LayoutBox(layout)
    box.setAutoSize(false)
    // Tiles out of view are hidden by culling and keep their places in the strip.
    box.placesHidden = true
    tileContainer = box
    tileContainer.name = "tileContainer"
    contentContainer.addChild(tileContainer)
    // Reads the YoStage singleton's text style, so YoStage.instance must exist when the panel is
    // constructed.
    weatherIcon = FrameSequenceTexture(YoStage.instance.textStyle.getTextures("weather_icon"))
  }

  /**
   * register key handling while the panel or forced selection is shown
   */
  private fun updateStageListeners() {
    // Does nothing before a stage exists; doStageAdded calls this again once the panel is
    // attached.
    if (stage == null) return
    val visible = isFocused || tileFocused || forceVisible
    // Only acts on a change, so onKey is never added twice. Removal relies on two bound references
    // to onKey comparing equal.
    if (overlayVisible != visible) {
      overlayVisible = visible
      overlay?.isVisible = visible
      if (overlayVisible) {
        requireStage().layoutEvent.add(this::onKey)
      } else {
        requireStage().layoutEvent.remove(this::onKey)
      }
    }
  }

  /**
   * Margins take the theme's dark background color and alpha, and the overlay takes the focus
   * color. This runs on theme changes and when the margins are first created.
   */
  private fun updateColors() {
    if (stage == null) return
    val c = requireStage().ui
    leftMarginView?.let {
      it.color = c.getColor("darkBackgroundColor")
      it.alpha = c.getAlpha("darkBackgroundAlpha")
    }
    rightMarginView?.let {
      it.color = c.getColor("darkBackgroundColor")
      it.alpha = c.getAlpha("darkBackgroundAlpha")
    }
    overlay?.let { it.color = c.getColor("focusColor") }
  }

  private fun layoutTiles() {
    // This value is the location's time zone; every tile's Moment gets it below.
    val moment = checkNotNull(location.getCurrentInfo()).timeZone
    var day = startDate
    // Shadows the dayCount field: this loop lays out visibleTileCount tiles, not the forecast's
    // day count.
    val dayCount = visibleTileCount
    var xOffset = 0f
    val tc = tileContainer
    // Drops surplus tiles from the end when the count shrinks; they stay in tilePool for reuse.
    if (dayCount != -1 && dayCount != 0) {
      // has previously specified find dayCount, let's chop number of tiles
      while (tc.children.size > dayCount) {
        tc.removeChild(tc.getChildAt(tc.children.size - 1))
      }
    }
    // Both margins are created together and only once, which lets layoutMargins rely on
    // rightMarginView existing whenever leftMarginView does.
    if (leftMarginView == null && marginsEnabled) {
      var leftMarginView = createMarginView()
      leftMarginView.name = "leftMargin"
      leftMarginView.height = tileContainer.height
      contentContainer.addChild(leftMarginView)
      this.leftMarginView = leftMarginView
      leftMarginView = createMarginView()
      leftMarginView.name = "rightMargin"
      leftMarginView.height = tileContainer.height
      contentContainer.addChild(leftMarginView)
      rightMarginView = leftMarginView
      updateColors()
    }
    // Each slot reuses the current child, then the pooled tile at the same index, then a new tile.
    // A new tile is marked as today only at index 0 and starts hidden until culling shows it.
    for (i in 0 until dayCount) {
      var t: ForecastDayTile
      if (i < tc.children.size) {
        t = tc.getChildAt(i) as ForecastDayTile
      } else {
        if (i < tilePool.size) {
          t = tilePool[i]
        } else {
          t = ForecastDayTile(this)
          t.setToday(i == 0)
          t.isVisible = false
          tilePool.add(t)
        }
        tc.addChild(t)
      }
      // use this procedure to ceil/float width instead of just around width to avoid loosing pixels due to rounding
      val cx = (Math.floor((xOffset + tileWidth).toDouble()) - Math.floor(xOffset.toDouble())).toInt()
      t.width = cx.toFloat()
      xOffset += tileWidth
      t.setHeight(tileContainer.height)
      // The highlight bound uses the forecast's dayCount field, not the visible tile count.
      t.setHighlighted(this.highlightIndex != -1 && i >= this.highlightIndex && i < this.dayCount)
      val tileMoment = t.getTime()
      tileMoment.setTimeZone(moment)
      tileMoment.setLocalTime(day)
      // The tile's Moment is locked to this local day in the location's zone.
      tileMoment.setLocalLock(true)
      tileMoment.notifyChanged()
      t.updateContent()
      t.validate()
      // Sets the time bar's scale from a tile width; the last tile with content sets the final
      // value.
      if (t.hasContent() && t.width > 0) {
        timeBar.setPixelsPerHour(t.width)
      }
      day += 86400000L
    }
    contentWidth2 = xOffset
    layoutMargins()
    tileContainer.requestRedraw()
    tileContainer.validate()
    updateTileVisibility()
  }

  private fun scheduleDayChangeTimer() {
    liveDateChangeTimer.stop()
    // Fires one second after the next GMT midnight of real time. For example, 23:59:00 gives 60000
    // + 1000 = 61000 ms. The tick calls reloadDays, which schedules the following day.
    val q: Long = millisUntilNextDay(TimeUtil.gmtOf(dateRange.getRealTime()))
    liveDateChangeTimer.setDelay(q)
    liveDateChangeTimer.start()
  }

  /**
   * find selected time for current date
   */
  private fun updateSelection() {
    var index = findSelectedDayIndex()
    // While the time bar is expanded over today, the first tile is always selected, whatever the
    // date.
    if (timeBar.isExpanded()) {
      index = 0
    }
    if (selectedIndex != -1 && selectedIndex == index) return
    val tileIndex = if (index != -1) index else -1
    var t: ForecastDayTile? = null
    // The guard covers the case where layout has not created tiles yet; the index is already
    // bounded by findSelectedDayIndex.
    if (tileIndex != -1 && tileContainer.children.size != 0) {
      t = tileContainer.getChildAt(tileIndex) as ForecastDayTile
    }
    if (selectedTile === t) return
    selectedTile?.setSelected(false)
    if (t != null) {
      t.setSelected(true)
    } else {
      // Without a tile the selection is reset to none, even if the date has a valid index.
      index = -1
    }
    selectedTile = t
    selectedIndex = index
    // Scrolling to the selection only happens when auto-select is on.
    if (selectedTile != null && autoSelect) {
      scrollToSelected()
    }
    updateSelectionFrame()
  }

  /**
   * Works out the tile's left edge in panel coordinates, using the panel width as the origin in
   * right-to-left layouts. The tile is hidden only when it lies entirely outside 0..width. For
   * example, with width 400, a tile at -120 and 100 wide ends at -20 and is hidden. A tile is
   * validated again when it becomes visible.
   */
  fun updateTileCulling(tile: ForecastDayTile) {
    // test renderer viewport
    var xx = scrollContent.x + tileContainer.x + tile.x
    if (LocalizedStrings.isRtl) {
      xx = scrollContent.x + this.width + tile.x
    }
    val right = xx + tile.width
    val w2 = 0f
    val right2 = 0f
    var cullTest = false
    if (right < 0 + w2 || xx > this.width - right2) {
      cullTest = true
    }
    val visible = !cullTest
    if (tile.isVisible != visible) {
      tile.isVisible = visible
      if (!cullTest) tile.validate()
    }
  }

  /**
   * update visible ratio and all culling logic
   */
  private fun updateTileVisibility() {
    // Pressed tiles are skipped so a tile being touched is not hidden mid-press; onTileReleased
    // culls it afterwards.
    val cc = tileContainer
    var i = 0
    while (i < visibleTileCount) {
      val child = cc.getChildAt(i) as ForecastDayTile
      if (!child.isPressed()) {
        updateTileCulling(child)
      }
      i++
    }
  }

  private fun createMarginView(): Quad {
    val m = Quad()
    // The width is tileMargin; layoutTiles replaces the 40 height with the strip's height.
    m.setSize(tileMargin.toFloat(), 40f)
    return m
  }

  private fun removeAllTiles() {
    // Tiles are only detached; tilePool keeps them for the next layoutTiles.
    val cc: DisplayObjectContainer = tileContainer
    while (cc.children.size != 0) {
      cc.removeChild(cc.getChildAt(cc.children.size - 1))
    }
  }

  private fun getDayCount(): Int {
    return location.weatherLocation.forecast.getDayCount()
  }

  private fun millisUntilNextDay(l: Long): Long {
    return TimeUtil.startOfDay(l) + 86400000L + 1000 - l
  }

  /**
   * The index is the day difference between the selected day and startDate. Values outside
   * 0..visibleTileCount-1 mean the date has no tile and yield -1.
   */
  private fun findSelectedDayIndex(): Int {
    val blub = dateRange.getDayStart()
    val todayIndex = TimeUtil.daysBetween(blub, startDate)
    if (todayIndex < 0 || todayIndex > visibleTileCount - 1) return -1
    return todayIndex.toInt()
  }

  /**
   * position left and right margin views, they are used as markers of end of forecast
   */
  private fun layoutMargins() {
    // In left-to-right layouts the left margin sits just before the first tile and the right
    // margin at the floored strip width. In right-to-left layouts both are measured from
    // tileContainer.x, which doLayout sets to the panel width.
    val rtl = LocalizedStrings.isRtl
    val leftMarginView = leftMarginView ?: return
    val x = Math.floor(-leftMarginView.width.toDouble()).toFloat()
    leftMarginView.x = if (rtl) tileContainer.x - tileContainer.width - floor(leftMarginView.width.toDouble()).toFloat() else x
    var xx1: Float = floor(contentWidth2.toDouble()).toFloat()
    if (rtl) {
      // adjust right edge to content scroll
      xx1 = tileContainer.x
    }
    checkNotNull(rightMarginView).x = xx1
  }

  private fun updateSelectionFrame() {
    val t = selectedTile
    val scaleFactor: Float = requireStage().ui.getScale()
    val frame = selectionFrame
    if (frame != null) {
      frame.isVisible = t != null
      if (t != null) {
        frame.x = t.x - t.getLeftPadding()
        frame.y = 0f
        frame.setSize(
          t.width + t.getLeftPadding() + t.getRightPadding(),
          (2 * scaleFactor).toInt().toFloat()
        )
      }
    }
    layoutMargins()
    // Focus is handed to the selected tile only while the panel is focused or forced visible; with
    // forceVisible and no tile, the panel takes focus itself.
    if (!isFocused && !forceVisible) return
    if (selectedTile != null) {
      selectedTile!!.isFocused = true
    } else if (forceVisible) {
      isFocused = true
    }
    overlay?.update()
  }

  /**
   * A tile taking or losing the focus turns the panel's key handling and overlay on or off.
   */
  fun onTileFocusChanged(focused: Boolean) {
    tileFocused = focused
    updateStageListeners()
  }

  /**
   * A released tile is culled again; pressed tiles are skipped by updateTileVisibility.
   */
  fun onTileReleased(tile: ForecastDayTile) {
    updateTileCulling(tile)
  }

  fun updateSelectionFor(b: ForecastDayTile) {
    scrollToSelected()
  }

  fun setFillWidth(fillWidth: Boolean) {
    this.fillWidth = fillWidth
  }

  fun setAutoSelect(b: Boolean) {
    if (autoSelect == b) return
    autoSelect = b
    if (autoSelect) {
      scrollToSelected()
    }
  }

  fun setTintColor(i: Int) {
    tintColor = i
  }

  /**
   * Focusing the panel hands focus to the selected tile if there is one, so the panel's own flag
   * can stay false. tileFocused, set through onTileFocusChanged, then keeps key handling active.
   */
  override var isFocused: Boolean
    get() = super.isFocused
    set(b) {
      if (isFocused == b) return
      if (!b) {
        super.isFocused = false
      } else {
        if (selectedTile != null) {
          selectedTile!!.isFocused = true
        } else {
          super.isFocused = true
        }
      }
      updateStageListeners()
      requestRedraw()
    }

  fun setBackgroundAlpha(f: Float) {
    backgroundAlpha = f
  }

  fun setTileSize(tileSize: Float) {
    this.tileSize = tileSize
  }

  fun setMarginsEnabled(b: Boolean) {
    marginsEnabled = b
  }

  companion object {
    private val tempRect = Rect2()
  }

  override fun doInit() {
    // Must run before any layout or disposal, because swipeController and liveDateChangeTimer are
    // lateinit and are assigned only here.
    swipeController = FlickScroller(this)
    swipeController.onPositionChange.add(swipeChangeListener)
    swipeController.onSettled.add(emptyListener)
    swipeController.setDragMode(2)
    swipeController.setAlignToCell(true)
    swipeController.setGap(tileMargin.toFloat())
    swipeController.attachTarget(this)
    UnitSystems.onChange.add(threadListener)
    LocalizedStrings.onChange.add(localeListener)
    if (CoreConfig.trackTimeChanges) {
      TimeUtil.onDebugTimeChange.add(timeZoneListener)
    }
    liveDateChangeTimer = RsTimer(1000)
    liveDateChangeTimer.onTick.add(timerListener)

    val c: PixiStage = requireStage()
    val s = c.ui.getScale()
    // The panel height is 48 scaled units on mobile and 64 elsewhere, floored. For example, scale
    // 1.5 gives 72 or 96.
    var h = floor((48 * s).toDouble()).toFloat()
    if (!DeviceInfo.instance.isMobile()) {
      // for desktop case adjust big enough to accommodate weekday and tempo, min is 48 otherwise
      h = floor((64 * s).toDouble()).toFloat()
    }
    this.height = h
  }

  override fun doDispose() {
    // The guard avoids touching the lateinit scroller and timer when doInit never ran.
    if (isInitialized) {
      swipeController.onSettled.remove(emptyListener)
      swipeController.onPositionChange.remove(swipeChangeListener)
      swipeController.detachTarget()
      swipeController.dispose()
      liveDateChangeTimer.onTick.remove(timerListener)
      liveDateChangeTimer.stop()
    }
    UnitSystems.onChange.remove(threadListener)
    LocalizedStrings.onChange.remove(localeListener)
    if (CoreConfig.trackTimeChanges) {
      TimeUtil.onDebugTimeChange.remove(timeZoneListener)
    }
  }

  class EmptyEventListener : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
    }
  }

  override fun doStageAdded() {
    super.doStageAdded()
    // The overlay is created only on TV outside widgets, and only once; it stays hidden until
    // updateStageListeners shows it.
    if (DeviceInfo.instance.isTv() && !CoreConfig.isWidget && overlay == null) {
      val o = ForecastOverlay(this)
      o.isVisible = false
      addChild(o)
      overlay = o
    }
    requireStage().ui.onChange.add(themeListener)
    dateRange.changeEvent.add(dateChangeListener)
    location.dispatcher.add(locationListener)
    timeBar.getTimeModel().changeEvent.add(timeBarChangeListener)
    timeBar.scrollLockState.add(pausedTimeListener)
    // Loads the days first so the first layout has a start date and day count.
    reloadDays()
    updateStageListeners()
  }

  override fun doStageRemoved() {
    requireStage().ui.onChange.remove(themeListener)
    dateRange.changeEvent.remove(dateChangeListener)
    location.dispatcher.remove(locationListener)
    timeBar.getTimeModel().changeEvent.remove(timeBarChangeListener)
    timeBar.scrollLockState.remove(pausedTimeListener)
    // Drops the key listener with the stage and clears the flag so the next attach registers it
    // again.
    if (overlayVisible) {
      requireStage().layoutEvent.remove(this::onKey)
      overlayVisible = false
    }
    super.doStageRemoved()
  }

  override var isVisible: Boolean
      get() = super.isVisible
      set(b) {
        if (super.isVisible == b) return
        super.isVisible = b
        // A hidden panel skips doLayout, so becoming visible while attached reloads the days.
        if (parent != null && b) {
          reloadDays()
        }
      }

  /**
   * show selection focus even when panel is not focused
   */
  fun setForceVisible(v: Boolean) {
    forceVisible = v
    updateStageListeners()
  }

  override fun isMotionHandled(t: TouchEvent): Boolean {
    val composition: Boolean = super.isMotionHandled(t)
    if (!composition) return false
    // Touches are left to the scroller while it is dragging.
    return !swipeController.isDragging()
  }

  fun getDateRange(): Moment {
    return dateRange
  }

  override fun doLayout() {
    if (!isVisible || stage == null) return
    val s = requireStage()
    val c = s.ui
    val g = c.getScale()
    // On a mobile device at scale 1 with width 400: tileSize is 80, dayCount is floor((400 - 40) /
    // 80) = 4, tileWidth is 400 / 4.5 ≈ 88.9 and the end margin is ≈ 44.4. A 10-day forecast then
    // scrolls with a half-tile end margin. With 4 or fewer forecast days, or with fillWidth, 4
    // tiles of 100 fill the width with no margin.
    if (layoutInvalid || renderInvalid) {
      // Base tile size 80, 104 on a portrait desktop window, 114 on desktop, each scaled and
      // floored.
      tileSize = floor((80 * g).toDouble()).toFloat()
      if (!DeviceInfo.instance.isMobile()) {
        if (s.isPortrait()) {
          tileSize = floor((104 * g).toDouble()).toFloat()
        } else {
          tileSize = floor((114 * g).toDouble()).toFloat()
        }
      }
      val width = this.width
      val dayCount = floor(((width - tileSize / 2) / tileSize).toDouble()).toInt()
      // use natural day count
      visibleTileCount = this.dayCount
      // ideal tile size
      tileWidth = width / (dayCount + .5f)
      var marginW = tileWidth / 2f
      if (fillWidth || visibleTileCount <= dayCount) {
        // fill the whole width with the available columns
        visibleTileCount = dayCount
        tileWidth = width / dayCount
        marginW = 0f
      }
      if (columnCount != dayCount) {
        columnCount = dayCount
      }
      tileContainer.height = this.height
      layoutTiles()
      tileContainer.validate()
      // In right-to-left layouts the tile container is anchored at the right edge.
      val xx: Float = if (LocalizedStrings.isRtl) {
        width
      } else {
        0f
      }
      tileContainer.x = xx
      swipeController.setCellCount(visibleTileCount)
      swipeController.setCellSize(tileWidth)
      swipeController.cellsPerPage = columnCount
      swipeController.setEndOffset(marginW)
      swipeController.setViewportOverride(width)
      updateSelection()
      scrollToSelected()
    }
    updateSelectionFrame()
    // The scrolled tiles are clipped to the panel's bounds.
    clipRect = Rect2(0f, 0f, width, height)
    var hitRect = this.hitRect
    if (hitRect == null) {
      this.hitRect = Rect2(0f, 0f, width, height)
    } else {
      hitRect.width = width
      hitRect.height = height
    }
  }

  fun setHighlightIndex(r0: Int) {
    if (highlightIndex == r0) return
    highlightIndex = r0
    requestRedraw()
    // Detaching the tiles makes the next layoutTiles pass re-add them and reapply the highlight
    // range.
    removeAllTiles()
  }

  fun isFixedLayout(): Boolean {
    return fixedLayout
  }

  fun setFixedLayout(s0: Boolean) {
    if (fixedLayout == s0) return
    fixedLayout = s0
    invalidateLayout()
    removeAllTiles()
  }

  fun resetToToday() {
    // Puts the date back to following real time, which selects the first tile's day.
    dateRange.setLive()
    dateRange.notifyChanged()
  }

  fun setDate(day: Long) {
    // An expanded time bar would force the first tile to stay selected, so it is collapsed before
    // moving the date.
    timeBar.collapse()
    // The day is read in the location's time zone, which reloadDays assigned to dateRange.
    dateRange.setLocalTime(day)
    dateRange.notifyChanged()
  }

}
