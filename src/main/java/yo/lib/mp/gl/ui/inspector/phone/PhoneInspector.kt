/*
 * Lays out the phone inspector as horizontally scrolled pages: the first page holds the time,
 * temperature and wind parts built in doInit, and doLayout flows the parts named in detailKeys two
 * per row over that page and as many extra pages as needed. Detail parts come from the factories
 * table once per key and stay in partCache, so relayouts move the same instances between pages.
 * Weather, day, unit and locale changes lead to refreshParts, a location change to
 * refreshAppearance. The font styles must be set before any part calls createText, since their
 * lateinit backing fields throw when read unset.
 */
package yo.lib.mp.gl.ui.inspector.phone

import kotlin.math.floor
import kotlin.math.max
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.time.TimeFormats
import rs.core.unit.UnitSystems
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.core.location.moment.MomentModel
import yo.core.location.moment.MomentDelta
import yo.lib.mp.gl.ui.TimeLabel
import yo.lib.mp.gl.ui.inspector.BaseInspectorView

class PhoneInspector(momentModel: MomentModel): BaseInspectorView(momentModel) {
    private val nameValue = "PhoneInspector"
    private var textFieldColor = 0xffffff
    val fontStyle: FontStyle
        get() = fontStyle1
    val smallFontStyle: FontStyle
        get() = smallFontStyle1
    val hugeFontStyle: FontStyle
        get() = hugeFontStyle1
    val windFontStyle: FontStyle
        get() = windFontStyle1
    private lateinit var fontStyle1: FontStyle
    private lateinit var smallFontStyle1: FontStyle
    private lateinit var hugeFontStyle1: FontStyle
    private lateinit var windFontStyle1: FontStyle
    private lateinit var temperaturePart: TemperatureItem
    /**
     * One part per detail key; entries survive relayouts and are dropped, after detaching, only in
     * doBeforeChildrenDispose.
     */
    private val partCache = HashMap<String, InspectorPart>()
    private lateinit var windPart: WindItem

    companion object {
        private fun createProviderPart(): InspectorPart {
            return LocationItem()
        }

        private fun createSunRisePart(): InspectorPart {
            return SunriseItem()
        }

        private fun createSunSetPart(): InspectorPart {
            return SunsetItem()
        }

        private fun createDayLengthPart(): InspectorPart {
            return DayLengthItem()
        }
        private fun createMoonPhasePart(): InspectorPart {
            return MoonPhaseItem()
        }

        /**
         * Order of the detail cells in doLayout, left then right column, row by row; every key has
         * a factory below, and doLayout tests "sunRise" by name to keep it and the next cell on
         * one page.
         */
        private val detailKeys = arrayOf("description", "feelsLike", "pressure", "water", "humidity", "uvIndex", "visibility", "dewPoint", "provider", "sunRise", "sunSet", "dayLength", "moonPhase")

        private val factories = HashMap<String, () -> InspectorPart>()

        private fun createDescriptionPart(): InspectorPart = DescriptionItem()
        private fun createFeelsLikePart(): InspectorPart = FeelsLikeItem()
        private fun createPressurePart(): InspectorPart = PressurePart()
        private fun createHumidityPart(): InspectorPart = HumidityItem()
        private fun createWaterPart(): InspectorPart = WaterItem()
        private fun createUvIndexPart(): InspectorPart = UvIndexItem()
        private fun createVisibilityPart(): InspectorPart = VisibilityItem()
        private fun createDewPointPart(): InspectorPart = DewPointItem()

        init {
            factories["description"] = { createDescriptionPart() }
            factories["feelsLike"] = { createFeelsLikePart() }
            factories["pressure"] = { createPressurePart() }
            factories["humidity"] = { createHumidityPart() }
            factories["water"] = { createWaterPart() }
            factories["uvIndex"] = { createUvIndexPart() }
            factories["visibility"] = { createVisibilityPart() }
            factories["dewPoint"] = { createDewPointPart() }
            factories["provider"] = { createProviderPart() }
            factories["sunRise"] = { createSunRisePart() }
            factories["sunSet"] = { createSunSetPart() }
            factories["dayLength"] = { createDayLengthPart() }
            factories["moonPhase"] = { createMoonPhasePart() }
        }
    }

    private fun getPartFactory(id: String): InspectorPart {
        // An id without a factory makes checkNotNull throw IllegalStateException.
        return checkNotNull(factories[id])()
    }

    /**
     * Returns the same instance for an id on every call until partCache is cleared.
     */
    private fun getPart(id: String): InspectorPart {
        var result = partCache[id]
        if (result == null) {
            result = getPartFactory(id)
            partCache[id] = result
        }
        return result
    }

    private val momentListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val e = value as DeltaEvent
            val delta = e.delta as MomentDelta
            // Expects a DeltaEvent carrying a MomentDelta; a full or location change rebuilds the
            // appearance, while weather or day changes only refresh part content.
            if (delta.allChanged || delta.locationDelta != null) {
                refreshAppearance()
            } else if (delta.allChanged || delta.weatherChanged || delta.dayChanged) {
                refreshParts()
            }
        }
    }
    private val threadListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The refresh is posted through threadController rather than run inside the callback;
            // the locale listener does the same.
            threadController.postTask { refreshParts() }
        }
    }
    private val localeListener = fun() {
        threadController.postTask { refreshParts() }
    }

    private lateinit var mainPage: UiControl
    private var rowHeight = 0
    private val temperatureListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Follows scrolling by moving the container to the floored content offset, e.g. -343.6
            // becomes -344.
            applyPageX(layoutManager.contentOffset)
        }
    }

    private val windListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // On a page index change the crumb bar's active index follows the current page before
            // onChange listeners hear of it.
            if (isCrumbBarEnabled()) {
                crumbBar.setActive(layoutManager.currentIndex)
            }

            this@PhoneInspector.onChange.dispatch(null)
        }
    }
    private lateinit var timePart: InspectorViewItem

    init {
        name = "PhoneInspector"
        spacing = 4
    }

    fun createText(text: String?): TextField {
        // textFieldColor is read at creation, so setTextColor does not recolor fields already made.
        val result = TextFieldFactory.create(fontStyle)
        if (text != null) {
            result.text = text
        }
        result.multColor = textFieldColor
        return result
    }

    override fun createFont(): TextField {
        // Reads temperaturePart, so doInit must have run; its view is cast to TextField.
        return temperaturePart.view as TextField
    }

    override fun createSkin(): TimeLabel? {
        // timePart is assigned in doInit, so before initialization there is no label to return.
        if (!isInitialized) return null
        return timePart.view as TimeLabel
    }

    private fun applyPageX(pageX: Float) {
        scrolledContainer.x = floor(pageX)
    }

    private fun refreshParts() {
        // onAttach doubles as the content refresh; cached parts that doLayout has not yet attached
        // are skipped.
        temperaturePart.onAttach()
        windPart.onAttach()
        for (part in partCache.values) {
            if (part.isAttached) {
                part.onAttach()
            }
        }
        requestRedraw()
    }

    override fun layoutContent() {
        refreshParts()
    }

    override fun onMomentChanged() {
        temperaturePart.onUpdate()
        windPart.onUpdate()
        for (part in partCache.values) {
            if (part.isAttached) {
                part.onUpdate()
            }
        }
    }

    override fun doBeforeChildrenDispose() {
        // These listeners are added only in doInit, so they are removed only after initialization.
        if (isInitialized) {
            layoutManager.onIndexChange.removeListener(windListener)
            layoutManager.onPositionChange.removeListener(temperatureListener)
            layoutManager.detachTarget()
        }


        for (part in partCache.values) {
            if (part.isAttached) {
                part.detach()
            }
        }
        // Any later getPart call creates fresh part instances.
        partCache.clear()


        super.doBeforeChildrenDispose()
    }

    override fun doInit() {
        super.doInit()
        layoutManager.onPositionChange.addListener(temperatureListener)
        layoutManager.onIndexChange.addListener(windListener)
        // One page per cell, starting at page 0; mainPage, added below as items[0], also receives
        // the first page's detail rows.
        layoutManager.currentIndex = 0
        layoutManager.cellsPerPage = 1
        layoutManager.setEndOffset(0f)

        val ui = requireStage().ui
        mainPage = UiControl() // page with time, temperature and wind
        mainPage.name = "mainPage"

        // Height of the main row, e.g. 96 at scale 2; doLayout starts the first detail row at this
        // y and uses it as the wind part's height.
        rowHeight = (48 * ui.scale).toInt()

        timePart = InspectorViewItem()
        // attach runs each part's onInit and onAttach before its view joins mainPage.
        timePart.attach(this, mainPage)

        temperaturePart = TemperatureItem()
        temperaturePart.attach(this, mainPage)

        windPart = WindItem()
        windPart.attach(this, mainPage)
        items.add(mainPage)
        scrolledContainer.addChild(mainPage)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.changes.addListener(momentListener)
        UnitSystems.changeEvent.addListener(threadListener)
        LocalizedStrings.localeChangedEvent.add(localeListener)
        refreshAppearance()
    }

    override fun doStageRemoved() {
        momentModel.changes.removeListener(momentListener)
        UnitSystems.changeEvent.removeListener(threadListener)
        LocalizedStrings.localeChangedEvent.once(localeListener)
        super.doStageRemoved()
    }

    fun onHide() {
        momentModel.location.weatherLocation.current.refresh()
        // With dirty cleared, the next doLayout allows spacing - 2 rows on the first page instead
        // of spacing - 1, and no longer moves the provider part into its last cell.
        dirty = false
        refreshParts()
    }

    fun setTextColor(value: Int) {
        textFieldColor = value
    }

    fun setFontStyle(value: FontStyle) {
        fontStyle1 = value
    }

    fun setHugeFontStyle(value: FontStyle) {
        hugeFontStyle1 = value
    }

    fun setSmallFontStyle(value: FontStyle) {
        smallFontStyle1 = value
    }

    fun setWindFontStyle(value: FontStyle) {
        windFontStyle1 = value
    }

    override fun doLayout() {
        if (stage == null || !isInitialized) return
        val stage = requireStage()
        val ui = stage.ui
        val pageX0 = 8 * ui.scale
        var pageX = pageX0
        val width = width
        var y = 0f
        val pageSpacing = 4 * ui.scale
        var textSpacing = pageSpacing
        var textWidth = 95 * ui.scale
        // The 12-hour clock gets 25 extra scaled units, e.g. 120 instead of 95 at scale 1.
        if (!TimeFormats.current.isTwentyFourHour()) {
            textWidth += 25 * ui.scale
        }
        DisplayUtils.setSize(timePart.view, textWidth, 37 * ui.scale)
        // y is still 0 here, so the time label sits at the left edge.
        timePart.view.x = floor(y)
        timePart.view.y = floor(textSpacing.toDouble()).toFloat()

        val windWidth = 82 * ui.scale

        // Centers the temperature view: width 360 and view width 100 give x 130.
        val leftTemperatureX = width / 2f - DisplayUtils.getWidth(temperaturePart.view) / 2

        val temperatureY = (textSpacing - pageSpacing)
        run {
            val displayObject = temperaturePart.view
            if (displayObject.parent == mainPage) {
                displayObject.x = floor(leftTemperatureX)
                displayObject.y = floor(temperatureY)
            }
        }

        DisplayUtils.setSize(windPart.view, (this.width - windWidth) / 2f, rowHeight.toFloat())
        (windPart.view as UiControl).validate()
        val rightTemperatureX = (width - DisplayUtils.getWidth(windPart.view))
        windPart.view.x = floor(rightTemperatureX)
        windPart.view.y = floor(textSpacing.toDouble()).toFloat()
        // Detail rows on the first page start below the main row.
        var pageY = rowHeight.toFloat()
        // bottom of the last complete row on the current page
        var pageBottom = 0f

        // Vertical gap between detail rows, the scaled spacing truncated to Int.
        val pageHeight = textSpacing.toInt()

        var column = 0

        // With spacing 4 the first page takes three rows when dirty and two otherwise; later pages
        // take spacing rows.
        var needRows = spacing - if (dirty) 1 else 2

        var row = 0

        // Shadows the field: tallest child of the current row, reset after each complete row.
        var rowHeight = 0

        var page: UiControl? = null
        var pageIndex = 0
        val skipSunrise = dirty
        val providerPart = getPart("provider")

        var handledSunrise = false
        var i = 0

        val detailsCount = detailKeys.size
        while (i < detailsCount) {
            // the provider part takes the last cell of the first page once
            val skipSunriseThisStep = skipSunrise && pageIndex == 0 && row == needRows - 1 && column == 1
            var part = getPart(detailKeys[i])
            if (skipSunriseThisStep) {
                if (!handledSunrise) {
                    part = providerPart
                    // i-- cancels this step's increment, so the displaced key takes the next cell;
                    // the provider key itself is skipped when reached.
                    i--
                    handledSunrise = true
                }
            } else if (part == providerPart && handledSunrise) {
                i++
                continue
            }
            // Pages after the first are reused from the previous layout when present, otherwise
            // created and appended to both items and scrolledContainer.
            if (pageIndex < items.size) {
                page = items[pageIndex] as UiControl
            } else {
                page = UiControl()
                page.name = "page"
                scrolledContainer.addChild(page)
                items.add(page)
            }
            if (!part.isAttached) {
                part.attach(this, page)
            }
            val child = part.view
            if (!child.isVisible) {
                i++
                continue
            }
            // A part left on another page by an earlier layout moves to the page it lands on now.
            if (child.parent != page) {
                child.requireParent().removeChild(child)
                page.addChild(child)
            }
            if (child is UiControl) {
                child.validate()
            }
            // Left column at the page margin, right column right-aligned to the same margin, e.g.
            // width 360, margin 8 and child width 100 give x 252.
            if (column == 0) {
                child.x = floor(pageX)
            } else {
                child.x = floor(width - DisplayUtils.getWidth(child) - pageX)
            }

            child.y = pageY
            rowHeight = max(rowHeight.toFloat(), DisplayUtils.getHeight(child)).toInt()

            column++
            if (column == 2) {
                pageBottom = pageY + rowHeight.toFloat()
                pageY = pageBottom + pageHeight
                row++
                column = 0
                rowHeight = 0
            }
            // start a new page when this one is full, or keep the sun parts together
            if (row == needRows && i + 1 < detailsCount ||
                detailKeys.getOrNull(i + 1) == "sunRise" && needRows * 2 - (row * 2 + column) < 2) {
                // The sunRise test counts cells left on the page, e.g. needRows 4 at row 3, column
                // 1 leaves 8 - 7 = 1, so sunRise begins the next page.
                page.setSize(width, pageBottom)
                page.validate()
                // Later pages hold spacing rows and start one row gap below their top.
                needRows = spacing
                pageIndex++
                pageY = pageHeight.toFloat()
                pageBottom = 0f
                row = 0
                column = row
                i++
                continue
            }

            i++
        }
        // Adds the height of a partly filled last row; after a complete row this adds 0.
        pageY += rowHeight

        checkNotNull(page).setSize(width, pageY)
        page.validate()
        // Pages left from a longer earlier layout are removed; removeAt keeps the index fixed
        // until items shrinks to pageIndex.
        pageIndex++
        while (pageIndex < items.size) {
            page = items[pageIndex] as UiControl
            scrolledContainer.removeChild(page)
            items.removeAt(pageIndex)
        }
        // Pages sit 2 * pageX apart and each cell is the width minus that, e.g. 344 with gap 16 at
        // width 360 and scale 1.
        layoutManager.setGap(2 * pageX)
        layoutManager.setCellSize(this.width - 2 * pageX)
        scrolledContainer.requestRedraw()

        layoutManager.setCellCount(items.size)
        scrolledContainer.validate()
        // The inspector's height comes from the first page only, plus the page margin.
        var pageHeight1 = (pageX + (items[0] as UiControl).height).toInt()
        if (isCrumbBarEnabled() && crumbBar.parent != null) {
            crumbBar.pageCount = items.size
            crumbBar.width = this.width
            crumbBar.validate()
            val crumbBarHeight = crumbBar.height.toInt()
            // The crumb bar overlaps the page by 80% of its height and only the rest is added,
            // e.g. height 20 places it 16 above the page bottom and adds 4.
            val crumbBarY = crumbBarHeight * 0.8f
            crumbBar.y = (pageHeight1 - crumbBarY)
            pageHeight1 += (crumbBarHeight - crumbBarY.toInt())
        } else {
            pageHeight1 += (4 * ui.scale).toInt()
        }

        // Removing pages can leave the current index past the end, so the view scrolls back to the
        // last page.
        if (layoutManager.currentIndex > items.size - 1) {
            layoutManager.scrollToPage(items.size - 1)
        }
        if (visibleInWorld) {
            shape.x = 0f
            shape.y = 0f
            shape.width = this.width
            shape.height = pageHeight1.toFloat()
            clipRect = shape
        }
        val header = this.header
        header?.let { DisplayUtils.setSize(it, this.width, pageHeight1.toFloat()) }
        applySize(this.width, pageHeight1.toFloat(), false)
    }

    override val styleClass: String?
        get() = nameValue
}
