/*
 * Shows a swipeable weather inspector as a row of pages inside scrolledContainer, with the
 * temperature item on the first page and the other named items spread over the pages. Items are
 * built lazily from partFactories through getPart and kept in partCache. updateParts refreshes
 * them and invalidates layout, and doLayout then attaches each item to a page, stacks the items
 * vertically and starts a new page when a column limit is reached. Moment, unit-system and locale
 * events trigger refreshes, while layoutManager events move the container and keep the crumb bar
 * in step. doInit must run before any refresh or layout, because it creates mainPage and the
 * temperature item.
 */
package yo.lib.mp.gl.ui.inspector.classic

import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.math.floor
import kotlin.math.max
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.unit.UnitSystems
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.core.location.moment.MomentModel
import yo.core.location.moment.MomentDelta
import yo.lib.mp.gl.ui.TimeLabel
import yo.lib.mp.gl.ui.inspector.BaseInspectorView

class ClassicInspector(momentModel: MomentModel) : BaseInspectorView(momentModel) {
    lateinit var fontStyle: FontStyle

    val textFontStyle: FontStyle
        get() = fontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    private lateinit var mainPage: UiControl
    private var locationPart: InspectorItem? = null
    private lateinit var temperaturePart: TemperatureItem
    private var inspectorName: String = "ClassicInspector"
    private var defaultColor = 0xFFFFFF

    init {
        this.name = "inspector"

        this.spacing = 6
        if (DeviceInfo.isDebugMode()) this.spacing = 8
    }

    /**
     * Floors the offset so the pages always sit on whole pixels while swiping.
     */
    private fun setContainerX(x: Float) {
        scrolledContainer.x = floor(x)
    }

    /**
     * Returns the cached inspector part for the given name, creating it on first use.
     */
    private fun getPart(name: String): InspectorItem {
        var part = partCache.get(name)
        if (part != null) return part
        part = createPart(name)
        partCache[name] = part
        return part
    }

    private fun createPart(name: String): InspectorItem {
        // Throws IllegalStateException for a name with no registered factory, so every name passed
        // to getPart must be a key of partFactories.
        val f = checkNotNull(partFactories[name])
        return f()
    }

    private fun updateParts() {
        // The temperature item is not in partCache, so it is refreshed separately; it is lateinit
        // and needs doInit to have run first.
        temperaturePart.refresh()
        // Only items already attached to a page are refreshed; cached items that are not attached
        // wait until doLayout attaches them.
        for ((_, part) in partCache) {
            if (part.isAttached) {
                part.refresh()
            }
        }
        invalidateLayout()
    }

    fun onTemperatureUpdate() {
        momentModel.location.weatherLocation.current.refresh()
        // Clearing dirty before the refresh means the layout that updateParts invalidates no
        // longer reserves the provider slot on the first page.
        this.dirty = false
        updateParts()
    }

    override fun createFont(): TextField {
        return temperaturePart.view as TextField
    }

    override fun createSkin(): TimeLabel? {
        return null
    }

    override fun layoutContent() {
        updateParts()
    }

    override fun onMomentChanged() {
        temperaturePart.updateColors()
        for ((_, part) in partCache) {
            if (part.isAttached) {
                part.updateColors()
            }
        }
    }

    override fun doBeforeChildrenDispose() {
        // The layoutManager listeners are only added in doInit, so they are removed only when
        // initialization happened.
        if (isInitialized) {
            this.layoutManager.onIndexChange.removeListener(this.forecastListener)
            this.layoutManager.onPositionChange.removeListener(this.temperatureListener)
            this.layoutManager.detachTarget()
        }
        for ((_, part) in partCache) {
            if (part.isAttached) {
                part.detach()
            }
        }
        // After the cache is cleared, later getPart calls build fresh items through the factories.
        partCache.clear()
        super.doBeforeChildrenDispose()
    }

    override fun doInit() {
        super.doInit()
        val u = this.requireStage().ui
        val scale = u.scale
        val l = this.scrolledContainer.layout as HorizontalLayout
        l.setPadding(8 * scale)
        val swipe = this.layoutManager
        swipe.onPositionChange.addListener(this.temperatureListener)
        swipe.onIndexChange.addListener(this.forecastListener)
        // One cell per page, so each swipe index matches one entry of items.
        swipe.cellsPerPage = 1
        swipe.setEndOffset(0f)
        this.mainPage = UiControl()
        this.temperaturePart = TemperatureItem()
        this.temperaturePart.attach(this, this.mainPage)
        // mainPage becomes the first page in items, and doLayout reuses it as page 0.
        this.items.add(this.mainPage)
        this.scrolledContainer.addChild(this.mainPage)
        this.width = 275 * scale
        this.scrolledContainer.minHeight = 100 * scale
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Each listener added here is dropped again in doStageRemoved; refreshAppearance brings
        // the view up to date with any changes made while it was off stage.
        this.momentModel.changes.addListener(this.momentListener)
        UnitSystems.changeEvent.addListener(this.unitListener)
        LocalizedStrings.localeChangedEvent.add(this.localeListener)
        refreshAppearance()
    }

    override fun doStageRemoved() {
        this.momentModel.changes.removeListener(this.momentListener)
        UnitSystems.changeEvent.removeListener(this.unitListener)
        LocalizedStrings.localeChangedEvent.once(this.localeListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        // Layout needs the stage, pages and temperature item that doInit creates.
        if (!isInitialized) return
        val u = this.requireStage().ui
        val scale: Float = u.scale
        val padding: Float = 4 * scale
        val pageGap: Float = 25 * scale
        val gap: Int = (4 * scale).toInt()
        // Page content width leaves room for the 8 * scale container padding set in doInit, on
        // both sides.
        val width: Float = this.getWidth() - 16 * scale
        var view: DisplayObject
        lateinit var page: UiControl
        var tx: Float
        var ty = 0f
        var maxY = 0f
        val pageWidth: Int
        var pageIndex = 0
        var column = 0
        val part = this.locationPart
        if (part != null) {
            view = part.view
            view.x = width / 2 - DisplayUtils.getWidth(view) / 2
            view.y = 0f
            ty += DisplayUtils.getHeight(view) + gap
        }
        // The temperature view is centered and raised by 4 * scale, and it is positioned only
        // while it still belongs to mainPage.
        view = this.temperaturePart.view
        tx = width / 2 - DisplayUtils.getWidth(view) / 2
        ty += -4 * scale
        if (view.parent === this.mainPage) {
            view.x = floor(tx)
            view.y = floor(ty)
        }
        // The listed items start right below the temperature view.
        ty = view.y + DisplayUtils.getHeight(view)
        // spacing sets the column limit. With spacing 6 the first page holds columns 0..4 (five
        // items), or 0..5 when dirty, which leaves room for the provider; later pages use
        // columnLastIndex = spacing, so columns 0..6.
        pageWidth = this.spacing
        var columnLastIndex: Int = pageWidth - 2
        if (this.dirty) columnLastIndex = pageWidth - 1
        var actPart: InspectorItem
        var providerPlaced = false
        val factories: Array<String>
        val primaryFactories = arrayOf(
            "description",
            "wind",
            "feelsLike",
            "pressure",
            "water",
            "humidity",
            "uvIndex",
            "visibility",
            "dewPoint",
            "provider",
            "sunRiseSet",
            "dayLength",
            "moonPhase"
        )
        val debugFactories =
            arrayOf("description", "wind", "feelsLike", "water", "pressure", "humidity", "forecastProvider")
        // In debug mode a shorter list is used, ending with forecastProvider instead of provider
        // and the astronomy items.
        factories = if (DeviceInfo.isDebugMode()) {
            debugFactories
        } else {
            primaryFactories
        }
        val n = factories.size
        // The provider item is fetched up front so it can be compared by identity and placed
        // early.
        val pp = getPart("provider")

        var i = 0
        while (i < n) {
            // When dirty, the last column of the first page is given to the provider. For example,
            // with columnLastIndex 5, the item at column 5 is pushed back by i-- and laid out on
            // the next page instead.
            val twin = this.dirty && pageIndex == 0 && column == columnLastIndex
            actPart = this.getPart(factories[i])
            if (!twin) {
                // Once the provider was placed early, its own entry in the factory list is skipped
                // so it is not laid out twice.
                if (actPart === pp && providerPlaced) {
                    i++
                    continue
                }
            } else if (!providerPlaced) {
                // the provider takes the last slot of the first page, the current item is laid out next
                i--
                actPart = pp
                providerPlaced = true
            }

            // Pages from an earlier layout are reused, and new pages are created only when more
            // are needed.
            if (pageIndex < this.items.size) {
                page = this.items[pageIndex] as UiControl
            } else {
                page = UiControl()
                this.scrolledContainer.addChild(page)
                this.items.add(page)
            }
            // An item is attached to whichever page it first lands on.
            if (!actPart.isAttached) {
                actPart.attach(this, page)
            }
            view = actPart.view
            // Hidden items take no column, so they do not count toward the page break.
            if (!view.isVisible) {
                i++
                continue
            }
            val parent = view.parent
                ?: throw RuntimeException("view.parent is null, view=" + view + ", part=" + actPart + ", attached=" + actPart.isAttached)
            // A page break can shift an item to another page between layouts, so its view is moved
            // there.
            if (parent != page) {
                view.requireParent().removeChild(view)
                page.addChild(view)
            }
            if (view is UiControl) {
                view.validate()
            }
            // In right-to-left locales the items are aligned to the right edge, inside the same
            // padding.
            if (!LocalizedStrings.rightToLeft) {
                view.x = floor(padding)
            } else {
                view.x = floor(width - DisplayUtils.getWidth(view) - padding)
            }

            view.y = ty
            // Height is clamped at zero and truncated. For example, with ty 40 and height 17.6,
            // bottom is 57, and next adds the gap.
            val bottom = ty + max(0f, DisplayUtils.getHeight(view)).toInt()
            val next = bottom + gap
            maxY = max(maxY, next)
            // A full column closes the page, sized to its last bottom, unless this was the final
            // item; the page after it starts with the larger column limit.
            if (column == columnLastIndex && i + 1 < n) {
                page.setSize(width, bottom)
                page.validate()
                columnLastIndex = this.spacing
                pageIndex++
                column = 0
                // the next page starts one gap below its top
                ty = gap.toFloat()
            } else {
                column++
                ty = next
            }
            i++
        }

        // last page
        page.setSize(width, maxY)
        page.validate()

        // Pages left over from a layout that needed more pages are removed from the container and
        // from items.
        val firstExtra = pageIndex + 1
        var size = this.items.size
        while (firstExtra < size) {
            val extraPage = this.items[firstExtra] as UiControl
            this.scrolledContainer.removeChild(extraPage)
            if (this.mainPage === extraPage) {
                CrashReporter.recordException(IllegalStateException("main page removed"))
            }
            this.items.removeAt(firstExtra)
            size--
        }
        // The swipe manager gets one cell per page, each one page wide, with the same gap as the
        // horizontal layout.
        val swipe = this.layoutManager
        swipe.setCellCount(this.items.size)
        swipe.setGap(pageGap)
        swipe.setCellSize(width)
        val layout = this.scrolledContainer.layout as HorizontalLayout
        layout.gap = pageGap
        this.scrolledContainer.invalidateLayout()
        this.scrolledContainer.validate()

        // The total height is the container height plus, when a crumb bar is shown, the bar placed
        // right under the container.
        var refreshHeight = this.scrolledContainer.height.toInt()
        if (this.isCrumbBarEnabled() && this.crumbBar.parent != null) {
            this.crumbBar.pageCount = this.items.size
            this.crumbBar.y = this.scrolledContainer.height
            this.crumbBar.width = this.getWidth()
            this.crumbBar.validate()
            refreshHeight += this.crumbBar.height.toInt()
        }
        // If pages were removed, the current page is moved back to the last page that still
        // exists.
        if (swipe.currentIndex > this.items.size - 1) {
            swipe.scrollToPage(this.items.size - 1)
        }

        if (this.visibleInWorld) {
            this.shape.x = 0f
            this.shape.y = 0f
            // The world clip rect is invalidated only when the backing shape actually changed
            // size.
            if (this.shape.width != this.getWidth()
                || this.shape.height.toInt() != refreshHeight
            ) {
                this.shape.width = this.getWidth()
                this.shape.height = refreshHeight.toFloat()
                this.invalidateWorldClipRect()
            }
            this.clipRect = this.shape
        }

        this.header?.let { DisplayUtils.setSize(it, this.getWidth(), refreshHeight.toFloat()) }
        this.applySize(this.getWidth(), refreshHeight.toFloat(), false)
    }

    override val styleClass: String?
        get() = inspectorName

    override fun invalidateLayout() {
        super.invalidateLayout()
        // The scrolled container exists only after doInit, so before that only the base
        // invalidation runs.
        if (!isInitialized) return

        val container = this.scrolledContainer
        container.invalidateLayout()
    }

    /**
     * A location change or a full change triggers a complete refreshAppearance; a weather or day
     * change only refreshes the items; other changes are ignored.
     */
    private val momentListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> { value ->
        val momentChanges = (value as DeltaEvent).delta as MomentDelta
        val all = momentChanges.allChanged
        if (all || momentChanges.locationDelta != null) {
            this@ClassicInspector.refreshAppearance()
            return@ObjectEventListener
        }
        if (!all && !momentChanges.weatherChanged
            && !momentChanges.dayChanged
        ) {
            return@ObjectEventListener
        }
        updateParts()
    }
    /**
     * Unit and locale changes post the refresh through threadController rather than running it
     * inside the event dispatch.
     */
    private val unitListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        this@ClassicInspector.threadController.postTask { updateParts() }
    }
    private val localeListener: () -> Unit = {
        this@ClassicInspector.threadController.postTask { updateParts() }
    }
    /**
     * Follows the swipe offset so the pages move with the gesture.
     */
    private val temperatureListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        this@ClassicInspector.setContainerX(this@ClassicInspector.layoutManager.contentOffset)
    }
    /**
     * Marks the page swiped to as active in the crumb bar and notifies onChange listeners.
     */
    private val forecastListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> {
        if (this@ClassicInspector.isCrumbBarEnabled()) {
            this@ClassicInspector.crumbBar.setActive(this@ClassicInspector.layoutManager.currentIndex)
        }
        this@ClassicInspector.onChange.dispatch(null)
    }

    /**
     * Keyed by factory name and holds at most one item per name; HashMap gives no fixed order when
     * items are refreshed.
     */
    private val partCache: MutableMap<String, InspectorItem> = HashMap<String, InspectorItem>()

    companion object {
        // Maps each item name used by doLayout to a factory that builds a new item.
        private val partFactories = LinkedHashMap<String, () -> InspectorItem>().apply {
            put("location") { LocationItem() }
            put("description") { DescriptionItem() }
            put("wind") { WindPart() }
            put("feelsLike") { FeelsLikeItem() }
            put("pressure") { PressureItem() }
            put("humidity") { HumidityItem() }
            put("water") { WaterItem() }
            put("uvIndex") { UvIndexItem() }
            put("visibility") { VisibilityItem() }
            put("dewPoint") { DewPointItem() }
            put("provider") { ProviderItem() }
            put("sunRiseSet") { SunTimesItem() }
            put("dayLength") { DayLengthItem() }
            put("moonPhase") { MoonPhaseItem() }
            put("forecastProvider") { ForecastProviderItem() }
        }
    }
}
