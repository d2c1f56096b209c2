/*
 * Renders one day of the forecast panel as a button: a date title, a weather icon, a temperature
 * label and a lock stub for limited weather, or a "Today" label on the today tile. Content is
 * rebuilt lazily. Setters, weather deltas and visibility changes set needsUpdate and invalidate
 * layout, and doLayout runs updateContent before sizing the underline and recoloring. The location
 * listener and the motion listener are attached only while the tile is on screen, which onScreen
 * tracks. mediumFontStyle, smallFontStyle and setToday must be set before doInit, which reads them
 * to build the children.
 */
package yo.lib.mp.gl.ui.forecastPanel

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.locale.LocaleDateNames
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.core.time.Moment
import rs.core.time.TimeText
import rs.core.time.TimeUtil
import rs.core.unit.UnitSystems
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.math.Point2
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import rs.lib.mp.gl.ui.UiControl
import yo.core.location.LocationDelta
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherIconCodes
import yo.core.weather.WeatherPeriod
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.weather.WeatherIcon
import obralio.FloatDataEntity

class ForecastDayTile(panel: ForecastPanel) : ButtonWidget() {
    private val panel: ForecastPanel
    private val container = LayoutBox(createLayout())
    /**
     * Consumed once by doLayout, which clears it and then calls updateContent.
     */
    private var needsUpdate = false
    lateinit var mediumFontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    private var limitedWeather = false
    private var today = false
    private var highlighted = false
    private var selectedFlag = false
    /**
     * True while the tile has a parent and is visible. It gates the motion listener, and together
     * with stage it gates the location listener.
     */
    private var onScreen = false
    /**
     * Drives the underline and the pressed skin. selectedFlag, by contrast, is only stored and
     * exposed.
     */
    private var selected = false
    private var weather: CurrentWeather? = null
    private lateinit var titleLabel: TextField
    private lateinit var temperatureLabel: TextField
    private lateinit var weatherIcon: WeatherIcon
    private lateinit var limitedWeatherStub: DisplayObject
    private lateinit var selectionUnderline: Quad
    /**
     * Row holding the icon, the temperature and the stub. Its gap and min width are set during
     * content and layout updates.
     */
    private lateinit var hackContentLayout: HorizontalLayout
    private var touchPoint: Point2? = null
    private var dob: DisplayObject? = null
    private var overlayContainer: DisplayObjectContainer? = null
    /**
     * Read as GMT for the forecast lookup and as local ms for titles, weekend checks and taps.
     * Callers adjust it through getTime.
     */
    private val time = Moment()
    /**
     * Reused scratch value, so computeTemperature does not allocate on each call.
     */
    private val temperatureData = FloatDataEntity()
    private val dayChangeListener: ObjectEventListener<Any?>
    private val motionListener: ObjectEventListener<TouchEvent>
    private val stageListener: ObjectEventListener<Any?>
    fun getTime(): Moment {
        return time
    }

    fun getTitleLabel(): TextField {
        return titleLabel
    }

    fun getTemperatureLabel(): TextField {
        return temperatureLabel
    }

    /**
     * Defers the rebuild to the next doLayout instead of updating immediately.
     */
    fun invalidateContent() {
        needsUpdate = true
        invalidateLayout()
    }

    /**
     * The tile shows a forecast day's weather (the today tile and days without forecast show none).
     */
    fun hasContent(): Boolean = weather != null

    val isHighlighted: Boolean
        get() = highlighted

    val isSelectedFlag: Boolean
        get() = selectedFlag

    fun setHighlighted(value: Boolean) {
        highlighted = value
    }

    fun setSelectedFlag(value: Boolean) {
        selectedFlag = value
    }

    fun setLimitedWeather(value: Boolean) {
        limitedWeather = value
    }

    /**
     * Must be set before doInit, because the temperature font and the stub are chosen there. Like
     * the flags above, it takes effect only on the next content update.
     */
    fun setToday(today: Boolean) {
        this.today = today
    }

    /**
     * Needs selectionUnderline, so it may only be called after doInit. Selection also makes
     * resolveSkin pick the pressed skin.
     */
    override fun setSelected(value: Boolean) {
        if (selected == value) return
        selected = value
        selectionUnderline.isVisible = value
        invalidateLayout()
    }

    /**
     * dob is the skin shown while pressed or selected, and updateSkin re-resolves it immediately.
     */
    fun setDob(dob: DisplayObject) {
        if (this.dob === dob) return
        this.dob = dob
        updateSkin()
    }

    /**
     * The panel is notified on every assignment, even one that leaves the value unchanged.
     */
    override var isFocused: Boolean
        get() = super.isFocused
        set(value) {
            super.isFocused = value
            panel.onTileFocusChanged(value)
        }

    /**
     * Hidden tiles skip validation, so their layout and content rebuild wait until they become
     * visible.
     */
    override fun validate() {
        if (!isVisible) return
        super.validate()
    }

    override fun onOtherKey(e: KeyEvent2) {
        // Key code 20 without modifiers hands the focus over to the time bar
        if (e.action == 0 && e.keyCode == 20 && e.modifiers == 0) {
            panel.timeBar.isFocused = true
            e.consumed = true
            return
        }
        super.onOtherKey(e)
    }

    fun updateContent() {
        if (today) {
            updateTodayContent()
        } else {
            updateWeatherContent()
        }
    }

    /**
     * The culling update runs after the panel's date change, in both branches.
     */
    private fun onTapped() {
        if (today) {
            panel.resetToToday()
        } else {
            panel.setDate(time.getLocalTimeMs())
        }
        panel.updateTileCulling(this)
    }

    /**
     * Lock bitmap drawn at 20% alpha.
     */
    private fun createLimitedWeatherStub(): DisplayObject {
        var sub: DisplayObject = YoStage.instance.textStyle.createBitmap("lock")
        var ct = ColorUtil.createAlphaTransform(0.2f)
        sub.setColorTransform(ct)
        return sub
    }

    /**
     * Returns NaN when weather is limited or no period exists, and a NaN result hides the label in
     * updateTemperature.
     */
    private fun computeTemperature(w: WeatherPeriod?): Float {
        if (limitedWeather) return Float.NaN
        if (w == null) {
            return Float.NaN
        }
        val data = temperatureData
        data.assign(w.weatherData.temperature)
        // t is the elapsed fraction of the period. For a 12:00–18:00 period at 15:00, t = 3h/6h =
        // 0.5, and it is passed to lerpFrom with the next period's temperature.
        val w1 = w.next
        if (w1 != null) {
            // Interpolate towards the temperature of the following period
            val t = (time.getGmt() - w.startMs).toFloat() / (w.endMs - w.startMs)
            data.lerpFrom(w1.weatherData.temperature, t)
        }
        return data.value
    }

    /**
     * The press recorded here is what onReleased checks before it treats an up event as a release.
     */
    private fun onPressed(e: TouchEvent) {
        touchPoint = Point2(e.pointerX, e.pointerY)
        setPressed(true)
    }

    /**
     * The panel hears about every release that follows a press, before the tap decision is made.
     */
    private fun onReleased(e: TouchEvent) {
        // A release counts only after a press on this tile, and a cancel (action 3) never triggers
        // a tap.
        if (isPressed()) {
            setPressed(false)
            panel.onTileReleased(this)
            if (isHit && e.action != 3) {
                onTapped()
                Analytics.logEvent("day_tap", null)
                return
            }
        }
    }

    /**
     * Reached for events that report isPressed without being down. It does nothing, so the pressed
     * state is kept.
     */
    private fun onCancelled(e: TouchEvent) {
    }

    /**
     * The listeners are created here but registered only in startListening, updateListener and
     * doStageAdded.
     */
    init {
        this.panel = panel
        addChild(container)
        name = "dayTile"
        styleClass = "DayTile"
        isInteractive = true
        buttonMode = true
        handlesMotion = true
        dayChangeListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Only full deltas or deltas carrying a weather change mark the content dirty.
                val delta = (value as DeltaEvent).delta as LocationDelta
                if (!delta.all && delta.weather == null) return
                needsUpdate = true
                invalidateLayout()
            }
        }
        motionListener = object : ObjectEventListener<TouchEvent> {
            override fun onEvent(value: TouchEvent) {
                // While the panel is not interactive, touches are ignored entirely.
                if (!panel.isInteractive) return
                // A second pointer clears the press and marks the event handled, so a pinch never
                // ends in a tap.
                if (value.pointerCount2 > 1) {
                    setPressed(false)
                    value.isHandled = true
                    return
                }
                if (value.isDown) {
                    onPressed(value)
                } else if (value.isPressed) {
                    onCancelled(value)
                } else if (value.isUp) {
                    onReleased(value)
                }
            }
        }
        // Recolors whenever the stage ui reports a change.
        stageListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateColors()
            }
        }
    }

    private fun formatDate(time: Long): String {
        val localeValue = LocalizedStrings.getCurrentLocaleValue()
        val locale = LocalizedStrings.toLanguageCode(localeValue)
        return LocaleDateNames.formatWeekdayDay(time, locale)
    }

    /**
     * Works only on non-today tiles, because limitedWeatherStub exists only there.
     */
    private fun updateWeatherContent() {
        val f = panel.location.weatherLocation.forecast
        // Cleared first, so a time outside every forecast interval shows no icon.
        weather = null
        var w = f.getIntervalAt(time.getGmt())
        if (w != null) {
            weather = w.weatherData
        }
        val L = time.getLocalTimeMs()
        titleLabel.text = formatDate(L)
        updateTemperature(w)
        updateWeatherIcon()
        limitedWeatherStub.isVisible = limitedWeather
        container.invalidateLayout()
        // The stub's parent is the hc row box created in doInit.
        val parent = limitedWeatherStub.parent as LayoutBox
        parent.invalidateLayout()
    }

    /**
     * Compares the desired state with dispatcher.has, so the listener is never added twice or
     * removed when absent.
     */
    private fun updateListener() {
        val listen = onScreen && stage != null
        val listening = panel.location.dispatcher.has(dayChangeListener)
        if (listening == listen) return
        if (listen) {
            panel.location.dispatcher.add(dayChangeListener)
        } else {
            panel.location.dispatcher.remove(dayChangeListener)
        }
    }

    /**
     * The icon is shown only with unlimited weather and a found period.
     */
    private fun updateWeatherIcon() {
        val iconVisible = !limitedWeather && weather != null
        weatherIcon.isVisible = iconVisible
        if (!iconVisible) return
        weatherIcon.setWeather(checkNotNull(weather), false)
        // Special icon codes get a NaN phase.
        if (WeatherIconCodes.isSpecial(weatherIcon.iconCode)) {
            weatherIcon.setPhase(Float.NaN)
        }
        val parent = weatherIcon.parent as UiControl
        parent.invalidateLayout()
    }

    /**
     * The label is hidden rather than cleared when no temperature is available.
     */
    private fun updateTemperature(w: WeatherPeriod?) {
        val tLabel = temperatureLabel
        val temp = computeTemperature(w)
        val tempVisible = !java.lang.Float.isNaN(temp) && !limitedWeather
        tLabel.isVisible = tempVisible
        if (!tempVisible) return
        var tempText = UnitSystems.formatAspectValue("temperature", temp, false)
        // The formatter writes no degree sign in any unit system, so one is appended here.
        if (!UnitSystems.getCurrentSystem().hasDegreeSign()) {
            tempText = tempText + "°"
        }
        tLabel.text = tempText
        val labelParent = tLabel.parent as UiControl
        labelParent.invalidateLayout()
    }

    /**
     * Uses the temperature label to show the translated "Today" and hides the icon.
     */
    private fun updateTodayContent() {
        val r = requireStage()
        val ui = r.ui
        val em = ui.scale
        val L = time.getLocalTimeMs()
        val tl = titleLabel
        // dayOfWeekIndex is treated as 1-based. An index of 1 selects element 0 of the two-letter
        // names.
        val dayName = LocaleDateNames.getTwoLetterDayNames().get(TimeUtil.dayOfWeekIndex(L) - 1)
        val dayOfMonth = "" + TimeUtil.dayOfMonth(L)
        val languageCode = LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocaleValue())
        var dayDate = TimeText.formatDayDate(dayName, dayOfMonth, languageCode)
        // For fa and ar, the formatted text is replaced by "name day", e.g. dayName then "14".
        if ("fa" == languageCode || "ar" == languageCode) {
            dayDate = "$dayName $dayOfMonth"
        }
        // The gap is 2.5 em, e.g. 5 at em = 2.
        hackContentLayout.setGap(em * 2.5f)
        tl.x = 0f
        tl.text = dayDate
        weatherIcon.isVisible = false
        val parent = tl.parent as UiControl
        parent.invalidateLayout()
        container.invalidateLayout()
        temperatureLabel.text = LocalizedStrings.translate("Today")
    }

    /**
     * Content is marked dirty on becoming visible, since weather deltas are not received while off
     * screen.
     */
    private fun updateVisibilityState() {
        val on = parent != null && isVisible
        if (onScreen == on) return
        onScreen = on
        updateListener()
        if (on) {
            startListening()
            needsUpdate = true
            invalidateLayout()
        } else {
            stopListening()
        }
    }

    private fun startListening() {
        onMotion.add(motionListener)
    }

    private fun stopListening() {
        onMotion.remove(motionListener)
    }

    /**
     * Priority: the focused skin, then the overlay when pressed or selected in a fixed layout,
     * then dob when pressed or selected, and otherwise the default skin.
     */
    override fun resolveSkin(): DisplayObject {
        val pressedUi = isPressed() || selected
        val focusedSkin = getFocusedSkin()
        if (isFocused && focusedSkin != null) return focusedSkin
        val overlayContainer = overlayContainer
        val dob = dob
        if (pressedUi && overlayContainer != null && panel.isFixedLayout()) {
            return overlayContainer
        }
        return if (pressedUi && dob != null) dob else checkNotNull(defaultSkin)
    }

    /**
     * onScreen is cleared before updateListener so the location listener is removed.
     */
    override fun doDispose() {
        stopListening()
        onScreen = false
        updateListener()
        weather = null
    }

    /**
     * Builds a column of the title, then an hc row holding the icon, the temperature and, on
     * non-today tiles, the lock stub.
     */
    override fun doInit() {
        val r = requireStage()
        val ui = r.ui
        val em = ui.scale
        val contentLayout = container.layout as VerticalLayout
        contentLayout.setGap(panel.tileSpacing)
        val normalFontStyle = smallFontStyle
        val titleStyle = if (DeviceInfo.isTv) mediumFontStyle else normalFontStyle
        val font = TextFieldFactory.create(titleStyle)
        font.name = "title"
        titleLabel = font
        val container = this.container
        container.addChild(font)
        val hc = HorizontalLayout()
        val hcBox = LayoutBox(hc)
        hcBox.name = "hc"
        hc.setGap(0f)
        hc.setPadding(0f)
        hc.setVerticalAlign(2)
        hackContentLayout = hc
        container.addChild(hcBox)
        weatherIcon = WeatherIcon(panel.weatherIcon.subTextures)
        weatherIcon.name = "sky_icon"
        hcBox.addChild(weatherIcon)
        val small = smallFontStyle
        // The today tile uses the small font for its label unless on a TV.
        val temperatureStyle = if (!today || DeviceInfo.isTv) mediumFontStyle else small
        val tLabel = TextFieldFactory.create(temperatureStyle)
        tLabel.name = "temperature"
        temperatureLabel = tLabel
        // The pivot is floor(4 em), e.g. 6 at em = 1.5.
        tLabel.pivotX = (Math.floor(em.toDouble() * 4).toFloat())
        hcBox.addChild(tLabel)
        selectionUnderline = Quad()
        selectionUnderline.color = 0xffffff
        selectionUnderline.alpha = 0.5f
        selectionUnderline.setHeight(3f * em)
        // Only non-today tiles get a stub, matching the only caller of updateWeatherContent.
        if (!today) {
            limitedWeatherStub = createLimitedWeatherStub()
            hcBox.addChild(limitedWeatherStub)
        }
        needsUpdate = true
        invalidateLayout()
    }

    /**
     * updateVisibilityState may already call updateListener. The final call covers the case where
     * onScreen did not change but a stage now exists.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibilityState()
        requireStage().ui.onChange.add(stageListener)
        updateListener()
    }

    /**
     * The ui listener is removed while requireStage still works, before super detaches the tile.
     */
    override fun doStageRemoved() {
        requireStage().ui.onChange.remove(stageListener)
        if (onScreen) {
            onScreen = false
            stopListening()
        }
        updateListener()
        super.doStageRemoved()
    }

    /**
     * A drag clears the press, so the following release is not taken as a tap.
     */
    override fun dragged() {
        super.dragged()
        this.setPressed(false)
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible == value) return
            super.isVisible = value
            updateVisibilityState()
        }

    /**
     * Content is rebuilt before super lays out the children, so the new text sizes are used.
     */
    override fun doLayout() {
        if (needsUpdate) {
            needsUpdate = false
            updateContent()
        }
        val r = requireStage()
        val ui = r.ui
        val em = ui.scale
        var s = em * 4
        // The min width is 4 em, or 7 em in non-release builds in landscape. At em = 2 that is 8
        // or 14.
        if (!DeviceInfo.isReleaseMode && !r.isPortrait()) {
            s = em * 7
        }
        hackContentLayout.setMinWidth(s)
        val h = getHeight()
        val selectionUnderline = selectionUnderline
        // Pins the underline to the bottom edge. With a height of 100 and em = 2, the underline is
        // 6 high at y = 94.
        selectionUnderline.y = h - selectionUnderline.getHeight()
        selectionUnderline.setWidth(getWidth())
        updateColors()
        super.doLayout()
    }

    /**
     * Applies the same rules to the title and the temperature: minorColor and the ui alpha, with
     * focus overriding them with fillColor at full alpha.
     */
    private fun updateColors() {
        if (stage == null) return
        val ui = requireStage().ui
        val L = time.getLocalTimeMs()
        val f = getTitleLabel()
        var color = ui.getColor("minorColor")
        val backgroundColor = ui.getColor("backgroundColor")
        var alpha = ui.getAlpha("alpha")
        // Weekend days override the title color and write HSL values into the panel's shared
        // backgroundColor.
        if (panel.location.requireCurrentInfo().isWeekend(L)) {
            // These writes go to panel.backgroundColor, which is shared by all tiles, while the
            // title itself gets a fixed color.
            HslColor.applyColor(backgroundColor, panel.backgroundColor)
            HslColor.applyColor(color, panel.backgroundColor)
            panel.backgroundColor.setHue(0.02f)
            panel.backgroundColor.setSaturation(0.6f)
            panel.backgroundColor.setLightness(0.9f)
            color = 0xfedc8a
        }
        if (isFocused) {
            color = fillColor
            alpha = 1f
        }

        // Disabled tiles halve their alpha, e.g. 0.8 becomes 0.4.
        if (!isWorldEnabled) alpha *= 0.5f

        f.multColor = color
        f.alpha = alpha

        val weatherColor = temperatureLabel
        color = ui.getColor("minorColor")
        var weatherAlpha = ui.getAlpha("alpha")
        if (isFocused) {
            color = fillColor
            weatherAlpha = 1f
        }
        if (!isWorldEnabled) weatherAlpha *= 0.5f
        weatherColor.multColor = color
        weatherColor.alpha = weatherAlpha

        // The icon uses 90% of the ui alpha and is halved again when disabled.
        var skyIconAlpha = ui.getAlpha("alpha") * 0.9f
        if (!isWorldEnabled) skyIconAlpha *= 0.5f
        weatherIcon.color = 0xffffff
        weatherIcon.scale = 0.9f
        weatherIcon.alpha = skyIconAlpha
    }

    companion object {
        /**
         * Lives in the companion because it runs in a property initializer, before init.
         */
        private fun createLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.setHorizontalAlign(5)
            layout.setVerticalAlign(2)
            return layout
        }
    }
}
