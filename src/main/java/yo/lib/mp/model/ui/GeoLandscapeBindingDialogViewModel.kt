package yo.lib.mp.model.ui

import rs.core.locale.LocalizedStrings
import rs.lib.mp.ui.LandscapeSelectionItem
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding

/**
 * The choice of [GeoLandscapeBinding] for a landscape of the geolocated home: this place (named)
 * or "Current Location".
 */
class GeoLandscapeBindingDialogViewModel(locationId: String) : ListChoiceDialogViewModel() {
    override val title: String = LocalizedStrings.translate("Location")

    override val items: List<LandscapeSelectionItem> = listOf(
        LandscapeSelectionItem(
            GeoLandscapeBinding.LOCATION,
            LocationInfos.find(YoModel.locationManager.resolveId(locationId))?.getFormattedName() ?: ""
        ),
        LandscapeSelectionItem(GeoLandscapeBinding.GEO, LocalizedStrings.translate("Current Location")),
    )
}
