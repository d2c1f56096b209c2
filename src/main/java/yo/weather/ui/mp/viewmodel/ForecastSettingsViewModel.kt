/*
 * Drives the screen for choosing the forecast weather provider, either globally or for one
 * location. loadArguments must run first: it loads a location into the shared WeatherSettingsUtil,
 * sets the title and picks the starting provider, which the lazy items list then marks as
 * selected. onItemSelected records each pick, and applyChanges decides how to save it: directly,
 * or through a confirmation dialog passed to onShowDialog. onResetLocation and onKeepLocation then
 * save with or without first resetting the forecast provider in settings.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.CoreConfig
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.logTag
import rs.core.util.ParamsBundle
import rs.lib.mp.ui.UiViewModel
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.weather.WeatherManager
import yo.lib.mp.model.YoModel
import yo.viewmodel.ActionItemViewModel

class ForecastSettingsViewModel : UiViewModel() {
    var onShowDialog: ((ActionItemViewModel) -> Unit)? = null
    var onFinished: (() -> Unit)? = null

    /**
     * Set by loadArguments when a location id is passed; applyChanges then hands the choice to
     * settings instead of WeatherManager.
     */
    private var fromLocation = false
    /**
     * Becomes true on the first pick that differs from selectedProvider and is never cleared, so
     * picking the starting provider again still counts as a change.
     */
    private var selectionChanged = false
    val title = Observable("")
    private val serviceTitle = LocalizedStrings.translate("Weather service")
    /**
     * Built on first read, so loadArguments must set selectedProvider before the list is shown;
     * otherwise the "default" row is the one marked.
     */
    val items: List<ProviderItem> by lazy {
        buildItems()
    }
    private var selectedProvider: String = "default"
    private val settings = WeatherSettingsUtil()
    private fun showConfirmation() {
        val vm = ActionItemViewModel()
        val name = getSelectedProviderName()
        val locationInfo = settings.currentLocation
        vm.title = LocalizedStrings.formatString("Do you want to use \"{0}\" for \"{1}\"?", name, locationInfo?.name ?: "")
        onShowDialog?.invoke(vm)
    }

    /**
     * Always writes selectedProvider as the global forecast provider; resetLocationSettings also
     * clears the forecast provider held in settings first.
     */
    private fun saveSettings(resetLocationSettings: Boolean) {
        logTag("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        if (resetLocationSettings) {
            settings.resetProvider("forecast")
        }
        WeatherManager.setProviderId("forecast", selectedProvider)
    }

    private fun getSelectedProviderName(): String {
        // An unknown provider gives an empty name.
        val name = WeatherManager.getProviderName(selectedProvider) ?: ""
        return name
    }

    override fun onDispose() {
        onShowDialog = null
        onFinished = null
    }

    /**
     * Returns true only when the confirmation dialog was requested; every false path either had
     * nothing to save or has already saved.
     */
    fun applyChanges(): Boolean {
        log("applyChanges(), selectionChanged=$selectionChanged")
        if (!selectionChanged) {
            return false
        }
        // On a per-location screen the choice goes to settings and onFinished fires here, since no
        // dialog follows.
        if (fromLocation) {
            settings.onForecastProviderSelected(selectedProvider, true)
            onFinished?.invoke()
            return false
        }
        // With no forecast provider id in settings, the global id is saved without asking.
        if (settings.getProviderId("forecast") == null) {
            saveSettings(false)
            return false
        }
        showConfirmation()
        return true
    }

    /**
     * Throws IllegalStateException when settings hold no current location.
     */
    fun requireLocation(): LocationInfo = checkNotNull(settings.currentLocation)

    fun onApply(): Boolean {
        return applyChanges()
    }

    fun onResetLocation() {
        saveSettings(true)
        onFinished?.invoke()
    }

    fun onKeepLocation() {
        saveSettings(false)
        onFinished?.invoke()
    }

    fun onItemSelected(item: ProviderItem) {
        logTag("ForecastSettingsViewModel", "onItemSelected() ${item.itemId}")
        val newProvider = item.itemId
        if (selectedProvider != newProvider) {
            selectionChanged = true
        }
        selectedProvider = newProvider
    }

    fun loadArguments(b: ParamsBundle?) {
        // A location id switches to per-location mode: the title gets " - " and the location name,
        // and the start value is that location's forecast provider, or "default".
        if (b != null && b.has("extra_location_id")) {
            val locationId = b.getString("extra_location_id") ?: return
            settings.loadLocation(locationId)
            title.value = LocalizedStrings.translate("Weather forecast") + " - " + requireLocation().name
            selectedProvider = settings.getProviderId("forecast") ?: "default"
            fromLocation = true
            return
        }
        // Without a location id the current location is reloaded, and the start value is the
        // forecast override id, or "default" when none is set.
        settings.reloadCurrentLocation()
        title.value = LocalizedStrings.translate("Weather forecast")
        selectedProvider = WeatherManager.getOverrideProviderId("forecast") ?: "default"
    }

    private fun buildItems(): MutableList<ProviderItem> {
        val result = mutableListOf<ProviderItem>()
        val locationManager = YoModel.locationManager
        val info = locationManager.resolveId(locationManager.selectedId)
        // The flag is true, and "nws" is offered, only when the selected location resolves and
        // reports isUs().
        val weather = if (info != null) LocationInfos.get(info).isUs() else false
        val providerList = buildProviderOptions(weather)
        for (p in providerList) {
            val item = ProviderItem(p.title, p.subtitle, p.text?.toString())
            item.detail = ListItemData()
            // title holds the provider id, so this compares ids.
            item.isSelected = selectedProvider == p.title
            result.add(item)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun getProviders(includeNws: Boolean): List<ViewModelText> {
            return buildProviderOptions(includeNws)
        }

        /**
         * Order is "default", then the fallbacks (the home list when
         * CoreConfig.preferHomeFallbacks is set), then "nws" if asked; two fallbacks a and b with
         * includeNws give [default, a, b, nws].
         */
        fun getProviderIds(includeNws: Boolean): MutableList<String> {
            var fallbacks = WeatherManager.forecastFallbackProviders
            if (CoreConfig.preferHomeFallbacks) {
                fallbacks = WeatherManager.homeFallbackProviders
            }
            val result = mutableListOf<String?>()
            result.add("default")
            for (i in fallbacks.indices) {
                result.add(fallbacks[i])
            }
            if (includeNws) {
                result.add("nws")
            }
            return result as MutableList<String>
        }

        fun buildProviderOptions(includeNws: Boolean): List<ViewModelText> {
            val idList = getProviderIds(includeNws)
            val result = ArrayList<ViewModelText>(idList.size)
            for (i in idList.indices) {
                val id = idList[i]
                val name = WeatherManager.getProviderName(id) ?: ""
                val option = ViewModelText()
                // Only this id gets extra text, which buildItems passes on as the item's subtitle.
                if (id == "foreca-nowcasting") {
                    option.text = "By Foreca"
                }
                // title carries the id and subtitle the display name, which is empty for an
                // unknown id.
                option.title = id
                option.subtitle = name
                // Entry 0 is always "default", so its subtitle is replaced by the translated word
                // Default.
                if (i == 0) {
                    option.subtitle = LocalizedStrings.translate("Default")
                }
                result.add(option)
            }
            return result
        }
    }
}
