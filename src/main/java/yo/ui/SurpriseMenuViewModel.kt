/*
 * Builds the surprises submenu for the owning MenuViewModel, which calls rebuildItems at the start
 * of each of its own builds. Entries are added in a fixed order: the selected landscape's manifest
 * entries, Football, entries switched on by the owner's flags, then ad entries for free users on
 * ads builds.
 */
package yo.ui

import rs.core.CoreConfig
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.lib.mp.ui.UiViewModel
import yo.core.AppBuild
import yo.core.StoreType
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SurpriseMenuViewModel(private val menuViewModel: MenuViewModel): UiViewModel() {
    val items = ArrayList<MenuItem2>()

    fun rebuildItems() {
        items.clear()

        // Both lookups fail hard. With no selected location, or a landscape id without info, error
        // throws IllegalStateException, which also aborts the owner's build.
        val locationId = YoModel.locationManager.selectedId
              ?: error("Required value was null.")
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
              ?: error("Landscape info not found for $landscapeId")
        // Manifest entries keep manifest order, use the manifest id as item id and the emoji as
        // tooltip. A manifest without a surprise menu adds nothing.
        if (landscapeInfo.hasManifest) {
            landscapeInfo.getManifest().getSurpriseMenuUi()?.getChildren()?.forEach {
                val item = MenuItem2(it.getId(), null, LocalizedStrings.translate(it.getLabel()))
                item.tooltip = it.getEmoji()
                items.add(item)
            }
        }
        MenuItem2("football", null, LocalizedStrings.translate("Football")).let {
            it.tooltip = "⚽"
            items.add(it)
        }

        if (menuViewModel.fiestaEnabled) {
            val item = MenuItem2("fiesta", null, LocalizedStrings.translate("Fiesta"))
            item.tooltip = "🎈"
            items.add(item)
        }

        if (menuViewModel.amelieEnabled) {
            val item = MenuItem2("amelie", null, LocalizedStrings.translate("Amelie"))
            item.tooltip = "☁"
            items.add(item)
        }

        if (DeviceInfo.isAvailable()) {
            val licenseManager = YoModel.licenseManager

            // Ad entries need a free, non-trial user on an ads build, outside one store type, with
            // store shots and video capture off.
            if (licenseManager.isFree &&
                    AppBuild.isAdsBuild() &&
                    !licenseManager.isTrial &&
                    AppBuild.storeType != StoreType.HUAWEI &&
                    !CoreConfig.storeShotsEnabled && !CoreConfig.videoCaptureEnabled) {

                // The title is chosen by lowercased language code, and only one code gets its own
                // title. The translated Ad suffix is appended either way.
                val language = LocalizedStrings.getCurrentLocaleValue().let{
                    LocalizedStrings.toLanguageCode(it ?: error("Required value was null.")).lowercase()
                }
                val globusTitle = when(language) {
                    "ru" -> "Сноу Глобус"
                    else -> "Snow Globus"
                }
                MenuItem2("snow_globus", null, "$globusTitle - ${LocalizedStrings.translate("Ad")}").let {
                    it.tooltip = "🎄"
                    items.add(it)
                }
                // The second ad entry depends on a remote config flag and is marked selected.
                val fillwords = YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")

                if (fillwords) {
                    MenuItem2("fillwords", null, "Игра в слова - ${LocalizedStrings.translate("Ad")}").let {
                        it.title = "fillwords"
                        it.selected = true
                        items.add(it)
                    }
                }
            }
        }
    }

    override fun onDispose() {
    }

    companion object {

    }
}
