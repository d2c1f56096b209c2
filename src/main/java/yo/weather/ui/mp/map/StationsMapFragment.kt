/*
 * Shows a map of weather stations, lets the user pick one and returns it to the calling activity
 * as RESULT_OK extras. StationsMapViewModel drives the screen: the fragment subscribes to its
 * station list, registers callbacks for camera moves, selection, license prompts and the final
 * choice, and then feeds clicks back to it. The map object is created in onCreateContentView but
 * loaded in onStart, and only once the map service is available; setupMap runs when the map
 * reports ready and requests the stations. Two maps link markers and station ids in both
 * directions, so marker clicks can be resolved and list markers hidden during selection.
 */
package yo.weather.ui.mp.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import rs.core.CoreConfig
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import rs.lib.AppLog
import rs.lib.android.extensions.view.getLayoutInflater
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.util.BundleUtils2
import rs.lib.android.util.BundleUtils
import rs.lib.android.util.ContextUtils
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.map.MpMap
import rs.lib.mp.map.MapMarker
import rs.lib.mp.map.MapMarkerOptions
import yo.host.ui.weather.map.StationWeatherFragment
import yo.lib.AppServices
import yo.lib.mp.model.YoModel
import yo.os.resources.BoolIds
import yo.os.resources.DimenIds
import yo.os.resources.DrawableIds
import yo.os.resources.RawIds
import yo.ui.YoFragment
import yo.viewmodel.ViewResult
import yo.weather.ui.mp.DialogHelper
import yo.weather.ui.mp.WeatherDimenIds
import yo.weather.ui.mp.WeatherDrawableIds
import yo.weather.ui.mp.WeatherLayoutIds
import yo.weather.ui.mp.viewmodel.StationItem
import yo.weather.ui.mp.viewmodel.StationsMapViewModel

class StationsMapFragment : YoFragment() {

    private lateinit var rootView: View
    private lateinit var viewModel: StationsMapViewModel
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>
    private var map: MpMap? = null
    private var mapCreated = false
    private var selectedMarker: MapMarker? = null
    /**
     * Maps a marker id to a station id so a marker click becomes a station click; showStations
     * rebuilds it from scratch.
     */
    private val stationIdByMarkerId = mutableMapOf<Any?, String>()
    /**
     * Maps a station id to its list marker, so that marker can be hidden while the station's
     * selected marker is shown.
     */
    private val markerByStationId = mutableMapOf<Any?, MapMarker>()

    /**
     * Held in a field so the same lambda instance can be unsubscribed in onDestroyView; a null
     * state throws.
     */
    private val stationsObserver: (ViewResult?) -> Unit = { handleStationsUpdate(checkNotNull(it)) }

    class SheetStateListener : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    override fun onCreateContentView(
        inflater: android.view.LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        checkNotNull(container)
        rootView = container.getLayoutInflater().inflate(WeatherLayoutIds.layoutSettings, container, false)
        // Must run after inflation because it looks up the sheet inside rootView, and it sets
        // bottomSheetBehavior before any callback can use it.
        setupBottomSheet()
        val activity = requireActivity()
        // Scoped to the activity, so any owner asking the same activity for this class gets the
        // same instance, and its state outlives this view.
        viewModel = ViewModelProvider(activity).get(StationsMapViewModel::class.java)
        viewModel.stationsState.subscribe(stationsObserver)

        viewModel.setOnLoadingChanged { moveCamera(it) }
        viewModel.setOnSelectionChanged { updateSheetForSelection(it) }
        viewModel.setOnStationSelectionChanged { station, selected ->
            updateStationMarker(station, selected)
        }
        viewModel.setOnLicenseNeeded { DialogHelper.showUnlockDialog(activity) }
        viewModel.setOnStationChosen { result ->
            finishWithResult(BundleUtils2.toBundle(checkNotNull(result).toMap()))
        }

        val map = AppServices.mapFactory.createMap(activity)
        this.map = map
        // Reset so the next onStart loads this newly created map instance.
        mapCreated = false
        // setupMap runs only on a true ready signal; a false signal is ignored.
        map.onMapReady.subscribe { ready ->
            if (!ready) return@subscribe
            setupMap()
        }

        val argsBundle = BundleUtils.toMap(requireArguments())
        viewModel.setArgs(ParamsBundle(argsBundle))
        return rootView
    }

    override fun isBackHandled(): Boolean {
        // A back press first clears a station selection; when nothing was selected this returns
        // false and leaves back handling to the caller.
        val handled = viewModel.clearSelectionIfSet()
        if (handled) return true
        return false
    }

    override fun onStart() {
        super.onStart()

        // createMapAndLoadAsync runs at most once per map instance and only after the service
        // check passes; a failed check is retried on the next start and shows the error dialog
        // again.
        var serviceAvailable = checkMapService()
        if (!mapCreated && serviceAvailable) {
            map?.createMapAndLoadAsync(WeatherDimenIds.toolbarHeight)
            mapCreated = true
        }
        map?.onStart()
        viewModel.onLicenseChanged()
    }

    /**
     * With no map this returns false without a dialog; a map whose service is unavailable shows
     * its error dialog and returns false.
     */
    private fun checkMapService(): Boolean {
        val map = this.map ?: return false
        if (map.isMapServiceAvailable) return true
        map.showErrorDialog()
        return false
    }

    override fun onDestroyView() {
        viewModel.stationsState.unsubscribe(stationsObserver)
        super.onDestroyView()
    }

    private fun finishWithResult(bundle: Bundle) {
        val intent = Intent()
        intent.putExtras(bundle)
        finishWithResult(Activity.RESULT_OK, intent)
    }

    private fun getProgressBar(): ProgressBar {
        return rootView.findViewById(WeatherDimenIds.listSpacing)
    }

    private fun getSheetView(): ViewGroup {
        return rootView.findViewById(WeatherDimenIds.headerHeight)
    }

    private fun getMapFragment(): StationWeatherFragment? {
        return childFragmentManager.findFragmentById(WeatherDimenIds.humidityLabel) as StationWeatherFragment?
    }

    private fun handleStationsUpdate(state: ViewResult) {
        AppLog.logTagged("StationsMapFragment", "handleStationsUpdate: $state")
        // Visibility is set before the error check, so it follows every state, failed ones
        // included.
        setVisibleOrGone(getProgressBar(), state.isLoading)

        // An error shows a toast and returns, so the markers from the last successful load stay on
        // the map.
        if (state.isError) {
            Toast.makeText(activity, LocalizedStrings.translate("Error"), Toast.LENGTH_LONG).show()
            return
        }

        if (state.hasData) {
            @Suppress("UNCHECKED_CAST")
            val stations = state.data as List<StationItem>? ?: return
            showStations(stations)
        }
    }

    private fun collapseSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun setupBottomSheet() {
        // The empty listener makes the sheet consume taps, so they do not reach the map beneath
        // it.
        getSheetView().setOnClickListener { }
        val behavior = BottomSheetBehavior.from(getSheetView())
        behavior.addBottomSheetCallback(SheetStateListener())
        bottomSheetBehavior = behavior
        collapseSheet()
    }

    private fun moveCamera(pos: GeoPoint) {
        // keep map zoom level, only move camera position
        val map = this.map ?: return
        val currentPos = map.cameraPosition
        map.moveCamera(pos, currentPos.zoom, false)
    }

    private fun updateSheetForSelection(selected: Boolean) {
        if (selected) {
            // If selection is reported but the view model has no selected station, nothing
            // changes.
            viewModel.getSelectedStation()?.let { showStationSheet(it) }
        } else {
            collapseSheet()
            // Collapsing alone would leave the child weather fragment attached, so it is removed
            // as well.
            removeMapFragment()
        }
    }

    private fun setupMap() {
        // The start position comes from the host intent's extras, with fixed fallback coordinates
        // when they are absent.
        val latitude = hostIntent.getDoubleExtra("extra_lat", 40.705311)
        val longitude = hostIntent.getDoubleExtra("extra_long", -74.2581954)
        val pos0 = GeoPoint(latitude, longitude)
        val map = this.map ?: return
        if (resources.getBoolean(BoolIds.mapStyleEnabled)) {
            map.loadStyle(RawIds.mapStyle)
        }
        // A tap on empty map clears the current selection.
        map.onMapClickListener = {
            viewModel.unselectStation()
        }
        map.moveCamera(pos0, 10.57F, false)
        val pos = GeoPoint(pos0.latitude, pos0.longitude)
        val location = MapMarkerOptions(DrawableIds.locationMarker, pos, 0.9f)
        map.addMarkerFromResource(location)
        val controller = map.uISettings
        controller.zoomControlsEnabled = true
        // Returns true only for markers listed in stationIdByMarkerId; the start-location marker
        // and the selected-station marker return false.
        map.onMarkerClickListener = { marker ->
            val stationId = stationIdByMarkerId[marker.id]
            if (stationId != null) {
                viewModel.onStationClick(stationId)
                true
            } else {
                false
            }
        }
        // Stations are requested only after the click listeners are set, so the first markers
        // already respond to taps.
        viewModel.loadStations()
    }

    private fun updateStationMarker(station: StationItem, selected: Boolean) {
        AppLog.logTagged("StationsMapFragment", "onStationSelectionChange: ${station.itemId}, selected=$selected")
        // Selecting adds a new bitmap marker at the station; unselecting hides the last selected
        // marker.
        if (selected) {
            val map = this.map ?: return
            val pos = GeoPoint(station.latitude, station.longitude)
            // An early return here (no map, detached fragment, or a bitmap that fails to load)
            // also skips the list-marker update at the end.
            val context = context ?: return

            val bitmap = ContextUtils.loadBitmap(context, WeatherDrawableIds.snowIcon) ?: return
            val stationLocation = MapMarkerOptions(bitmap, pos, 1.0f)
            selectedMarker = map.addMarkerFromBitmap(stationLocation)
        } else {
            selectedMarker?.setVisible(false)
        }
        // In both branches the station's list marker is set to the opposite of selected, so it
        // reappears on unselect.
        markerByStationId[station.itemId]?.setVisible(!selected)
    }

    private fun removeMapFragment() {
        val fragment = getMapFragment()
        // There is nothing to remove if no weather fragment is attached, as when a selection is
        // cleared before any sheet was shown.
        if (fragment == null) return

        childFragmentManager.beginTransaction().remove(fragment).commit()
    }

    private fun showStationSheet(station: StationItem) {
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        val activity = requireActivity()
        run {
            val t = getSheetView().findViewById<TextView>(WeatherDimenIds.sunsetLabel)
            // Shows the name with the note in parentheses; a name "North" with a note "2 km" gives
            // "North (2 km)".
            t.text = "${station.name} (${station.note})"
            t.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(activity, DrawableIds.stationIcon), null, null, null
            )
            t.compoundDrawablePadding = activity.resources.getDimensionPixelSize(DimenIds.buttonIconPadding)
        }

        getSheetView().findViewById<TextView>(WeatherDimenIds.footerHeight).apply {
            text = station.distanceText
        }
        run {
            getSheetView().findViewById<Button>(WeatherDimenIds.iconLarge).apply {
                text = LocalizedStrings.translate("Select")
                // The choice is handed to the view model; the fragment finishes only when the
                // station-chosen callback fires.
                setOnClickListener { viewModel.selectStation(station) }
            }
        }

        // A fresh StationWeatherFragment replaces any earlier one in the container, and it gets
        // this fragment's own arguments, not station-specific ones.
        val fragment = StationWeatherFragment()
        fragment.arguments = arguments
        childFragmentManager.beginTransaction()
            .replace(WeatherDimenIds.humidityLabel, fragment)
            .commit()
    }

    private fun showStations(list: List<StationItem>) {
        AppLog.logTagged("StationsMapFragment", "showStations: count=${list.size}")
        val context = context ?: return

        // If either bitmap fails to load, the whole update is skipped and the old markers stay.
        val defaultIcon = ContextUtils.loadBitmap(context, WeatherDrawableIds.dayIcon) ?: return
        val lockedIcon = ContextUtils.loadBitmap(context, WeatherDrawableIds.nightIcon) ?: return

        // Old markers are hidden rather than removed, and both lookup maps are cleared so only the
        // new list's markers answer clicks.
        markerByStationId.values.forEach { it.setVisible(false) }
        markerByStationId.clear()
        stationIdByMarkerId.clear()
        for (s in list) {
            // The locked icon is used only when license checks are enabled, the station has
            // isAerisLocation set and the license is not unlimited; with checks disabled, every
            // station gets the default icon.
            val icon = if (CoreConfig.isLicenseCheckEnabled && s.isAerisLocation && !YoModel.licenseManager.isUnlimited) lockedIcon else defaultIcon
            val pos = GeoPoint(s.latitude, s.longitude)
            val model = MapMarkerOptions(icon, pos, 1.0f)
            // With no map, or when no marker comes back, the station is missing from both lookup
            // maps and cannot be clicked.
            map?.addMarkerFromBitmap(model)?.let { marker ->
                markerByStationId[s.itemId] = marker
                stationIdByMarkerId[marker.id] = s.itemId
            }
        }
    }
}
