/*
 * Builds and keeps up to date a list of current-weather provider items for one location, each
 * showing a temperature and icon once weather arrives. The secondary constructor creates the items
 * from the companion's provider lists, with "default" first, and marks the selected one.
 * loadWeatherAsync then runs one WeatherLoadTask per provider inside a CompositeTask, showing
 * fresh cached records at once. Each finished task goes through updateItemWithWeather, which
 * stores the ListItemData by provider id and fires notifier for the matching item. Selection
 * changes also fire notifier, and loadWeatherAsync cannot be called again until the previous group
 * has finished.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.CoreConfig
import rs.core.d
import rs.core.p
import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings
import rs.core.astro.AstroCalculator
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.weather.WeatherIconCodes
import yo.core.weather.WeatherIconPicker
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherRequest
import yo.core.weather.WeatherText
import yo.core.weather.WeatherLoadTask
import yo.core.weather.cache.CurrentWeatherEntry
import yo.core.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.YoModel

class CurrentWeatherProviderListController private constructor(private val locationInfo: LocationInfo) {
    private val locationManager: LocationManager2
        get() = YoModel.locationManager

    /**
     * Keyed by provider id (ViewModelText.title); initItems copies it forward, so details that
     * were already loaded reattach to the rebuilt items.
     */
    private var itemsByProvider: MutableMap<String, ListItemData> = LinkedHashMap()
    private val weatherSource: WeatherIconPicker = WeatherIconPicker()
    @JvmField
    var notifier = FunctionSignal<ProviderItem>()
    private var taskGroup: CompositeTask? = null
    /**
     * Computed once in initItems from the current time; every icon chosen later uses this value.
     */
    private var isNight: Boolean = false

    private val astronomyLazy: Lazy<AstroCalculator> = lazy { createAstronomy() }

    private var providerIds: List<String> = emptyList()
    private var providerInfos: List<ViewModelText> = emptyList()
    /**
     * Provider that serves current weather for the parent location; its results are also stored
     * under "default".
     */
    private var defaultProviderId: String? = null
    private val astronomy: AstroCalculator
        get() = astronomyLazy.value

    constructor(locationInfo: LocationInfo, selectedProviderId: String) : this(locationInfo) {
        initItems(selectedProviderId)
        // Resolves the location id, then takes its parent's id, which is null when the lookup or
        // the parent is missing.
        val locationId = LocationInfos.find(locationManager.resolveId(locationInfo.id))?.parent?.id
        // The also block assigns defaultProviderId as a side effect of building this log message.
        p("CurrentWeatherProviderListController", "init: default=" + WeatherManager.getLocationProvider(locationId, "current").also { defaultProviderId = it } + ", selected=" + selectedProviderId)
    }

    var items: List<ProviderItem> = emptyList()
        private set

    private var selectedProviderId: String = "default"

    private fun assertAtMostOneSelected() {
        // Debug-only check that selection never leaves two items marked.
        if (CoreConfig.debug) {
            val selectedItems = items.filter { it.isSelected }
            check(selectedItems.size < 2)
        }
    }

    private fun onWeatherTaskFinished(event: TaskEvent) {
        val t = event.task as WeatherLoadTask
        // Each task is heard once, so the listener is removed as soon as that task reports.
        t.onFinishSignal.unsubscribe(taskFinishListener)
        val request = t.request
        val cache = WeatherManager.cache
        // A failed task yields a null record, so the item falls back to a null title and the
        // unsupported icon.
        val r = if (t.isSuccess) {
            cache.findRecord(request, false)
        } else {
            null
        }
        updateItemWithWeather(request.customUrl, r)
    }

    /**
     * Held in a field so the same function instance can be passed to both subscribe and
     * unsubscribe.
     */
    private val taskFinishListener: (TaskEvent) -> Unit = { e -> onWeatherTaskFinished(e) }

    private val taskFinishedCallback: (TaskEvent) -> Unit = { e ->
        onProvidersTaskFinished(e)
    }

    private fun onProvidersTaskFinished(e: TaskEvent) {
        p("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        val taskGroup = taskGroup
        if (taskGroup != null) {
            // Drops the group's listeners and nulls the field, which lets the check in
            // loadWeatherAsync pass on the next call.
            taskGroup.onFinishSignal.clear()
            this.taskGroup = null
        }
    }

    private fun createAstronomy(): AstroCalculator {
        return AstroCalculator()
    }

    private fun updateItemWithWeather(id: String?, record: WeatherCacheRecord?) {
        val providerId = id ?: "default"
        // An id that is missing from providerIds falls back to index 0, the "default" entry. For
        // example, an id "x" that is not in the list maps to index 0.
        var providerIndex = providerIds.indexOf(providerId)
        if (providerIndex == -1) {
            providerIndex = 0
        }
        val providerInfo = providerInfos[providerIndex]
        val w = ListItemData()
        w.title = null
        // Placeholder values, kept unless a loaded record replaces them.
        w.iconRes = WeatherIconCodes.unsupported
        if (record != null && record.isLoaded) {
            // Assumes that records found for "current" requests are CurrentWeatherEntry; any other
            // type throws ClassCastException.
            val entry = record as CurrentWeatherEntry
            val weather = entry.moment
            w.title = WeatherText.describeTemperature(weather, false, false)
            w.iconRes = weatherSource.getAdjustedIconId(weather, isNight)
            if (providerId == "default") {
                // For the default item show which provider actually serves this location
                val info = LocationInfos.get(entry.locationId)
                if (info != null) {
                    val provider = info.serverInfo.providerFor("current")
                    if (provider != null) {
                        providerInfo.text = WeatherManager.getProviderNameFor("current", provider)
                    }
                }
            }
        }
        // Stored under the provider id so that initItems can attach it to a rebuilt item.
        itemsByProvider[providerInfo.title] = w
        // Mirrors the data into "default" when this provider is the location's own. With
        // defaultProviderId "abc", a result for "abc" fills both keys. When both values are null,
        // the default result writes "default" twice.
        if (defaultProviderId == id) {
            itemsByProvider["default"] = w
        }
        d("CurrentWeatherProviderListController", "updateItemWithWeather: " + providerId + ", w=" + w)
        // Only an existing item is changed; listeners receive that same mutable item.
        val item = items.find { it.itemId == providerId }
        if (item != null) {
            item.detail = w
            notifier.fire(item)
        }
    }

    fun reset() {
        // Removes only the notifier's listeners; running tasks still finish and update items
        // without notifying anyone.
        notifier.clear()
    }

    fun isNightAt(time: Long, locationInfo: LocationInfo): Boolean {
        // Reuses the single lazily created calculator, moving its time each call; checkNotNull
        // throws when the location has no coordinates.
        astronomy.setTime(time)
        val sunPosition = astronomy.getSunPosition(checkNotNull(locationInfo.coordinates))
        // Night when the sun is below the horizon
        return sunPosition.altitude < 0
    }

    fun loadWeatherAsync() {
        p("CurrentWeatherProviderListController", "loadWeatherAsync")
        // Throws IllegalStateException if an earlier group has not finished yet.
        check(taskGroup == null)
        val tasks = CompositeTask()
        taskGroup = tasks
        for (i_ in providerIds) {
            var i: String? = i_
            // Resolved on every pass; throws if the id cannot be resolved.
            val locationId = checkNotNull(locationManager.resolveId(locationInfo.id))
            // The default item requests weather without an explicit provider
            if (i == "default" || i == "") {
                i = null
            }
            val request = WeatherRequest(locationId, "current", i)
            val cache = WeatherManager.cache
            val r = cache.findRecord(request, false)
            // A fresh cached record is shown immediately, but a load task is still queued for that
            // provider.
            if (r != null && r.isUpToDate()) {
                updateItemWithWeather(request.customUrl, r)
            }
            request.fromCache = true
            request.clientItem = "currentProviders"
            val t = WeatherLoadTask(request)
            t.onFinishSignal.subscribe(taskFinishListener)
            d("CurrentWeatherProviderListController", "loadWeatherAsync: provider=" + selectedProviderId)
            tasks.add(t, true, "parallel")
        }
        // Subscribed before start so that the group's finish is not missed.
        tasks.onFinishSignal.subscribe(taskFinishedCallback)
        tasks.start()
    }

    fun setSelectedProviderId(selectedProviderId: String) {
        this.selectedProviderId = selectedProviderId
        val item = items.find { it.itemId == this.selectedProviderId }
        // Already selected: nothing changes and no event fires.
        if (item?.isSelected == true) {
            assertAtMostOneSelected()
            return
        }
        val prevSelected = items.find { it.isSelected }
        // The old item is cleared before the new one is marked, so at most one item is marked at
        // any point. An unknown id leaves nothing selected, but selectedProviderId is still
        // stored.
        if (prevSelected != null) {
            prevSelected.isSelected = false
            notifier.fire(prevSelected)
        }
        val selectedNow = items.find { it.itemId == this.selectedProviderId }
        if (selectedNow != null) {
            selectedNow.isSelected = true
            notifier.fire(selectedNow)
        }
        assertAtMostOneSelected()
    }

    fun getSelectedProviderId(): String {
        return selectedProviderId
    }

    fun initItems(selectedProviderId: String) {
        // Must run before any weather arrives, since updateItemWithWeather reads isNight.
        isNight = isNightAt(TimeUtil.now(), locationInfo)
        providerIds = Companion.getProviderIds()
        providerInfos = Companion.getProviderInfos()
        // Copies existing entries into a new map, so details loaded earlier survive a rebuild.
        itemsByProvider = HashMap<String, ListItemData>(itemsByProvider)
        val items = ArrayList<ProviderItem>()
        var i = 0
        val n = providerInfos.size
        while (i < n) {
            val info = providerInfos[i]
            val item = ProviderItem(info.title, info.subtitle, info.text?.toString())
            items.add(item)
            if (itemsByProvider.containsKey(info.title)) {
                item.detail = itemsByProvider[info.title]
            }
            i++
        }
        this.items = items
        // Runs after items is assigned, so the lookups inside can find the new list.
        setSelectedProviderId(selectedProviderId)
        p("CurrentWeatherProviderListController", "init: items count=" + items.size)
    }

    companion object {
        @JvmStatic
        fun getProviderInfos(): List<ViewModelText> {
            val list: List<String> = getProviderIds()
            val tasks: MutableList<ViewModelText> = ArrayList(list.size)

            var i_ = 0
            val n_ = list.size
            while (i_ < n_) {
                val provider = list[i_]

                var name: String? = WeatherManager.getProviderName(provider)

                if (name == null) {
                    name = ""
                }
                val info = ViewModelText()
                // Fixed attribution text for one provider id.
                if (provider == "foreca-nowcasting") {
                    info.text = "By Foreca"
                }
                info.title = provider
                info.subtitle = name
                // Index 0 is always "default", because getProviderIds puts it first; that row gets
                // a localized label, and any other provider with no name gets "".
                if (i_ == 0) {
                    info.subtitle = LocalizedStrings.translate("Default")
                }

                tasks.add(info)
                i_++
            }

            return tasks
        }

        fun getProviderIds(): List<String> {
            val u = WeatherManager.providerIds
            val out = ArrayList<String>()
            // "default" always comes first, followed by WeatherManager's ids in their order;
            // index-based fallbacks depend on this order.
            out.add("default")

            out.addAll(listOf(*u))
            return out
        }
    }
}
