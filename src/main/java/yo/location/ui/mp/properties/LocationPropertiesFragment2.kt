/*
 * Shows a location's weather entries from a properties view model as a clickable list, and opens
 * weather settings screens when the view model navigates. The view model is taken from the parent
 * fragment, so this fragment must be nested inside one. Its navigation stream is subscribed in
 * onViewCreated and unsubscribed in onDestroyView. Clicks go to the view model by position.
 * Navigation to position 13 or 14 launches the current or forecast settings activity with that
 * number as the request code, and each activity result is reported back to the view model by
 * request code.
 */
package yo.location.ui.mp.properties

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import rs.core.util.ParamsBundle
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.mp.ui.LandscapeSelectionItem
import yo.location.ui.mp.IconIds
import yo.location.ui.mp.LayoutIds
import yo.location.ui.mp.properties.viewmodel.LocationPropertiesViewModel
import yo.os.resources.StringIds
import yo.ui.YoFragment
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.ui.weather.WeatherSettingsIntents
import yo.viewmodel.PageState

class LocationPropertiesFragment2 : YoFragment() {
    private lateinit var viewModel: LocationPropertiesViewModel
    private var adapter: LocationListAdapter? = null
    /**
     * Held in one field so the same function instance reaches both subscribe and unsubscribe. It
     * reads stateObserver only when invoked, after construction, and it throws on a null state.
     */
    private val onNavigation: (PageState?) -> Unit = { stateObserver(checkNotNull(it)) }

    init {
        logTag = "WeatherPropertiesFragment"
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(LayoutIds.weatherPropertiesFragment, container, false) as ViewGroup

        return result
    }

    /**
     * The result code and data are ignored; only the request code reaches the view model.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        notifyResult(requestCode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireParentFragment throws if this fragment is not hosted inside another fragment.
        viewModel = ViewModelProvider(requireParentFragment()).get(LocationPropertiesViewModel::class.java)
        viewModel.navigation.subscribe(onNavigation)
        setUpList(view as ViewGroup)
    }


    override fun onDestroyView() {
        viewModel.navigation.unsubscribe(onNavigation)
        super.onDestroyView()
    }

    private val stateObserver: (PageState?) -> Unit = { state ->
        val pageState = checkNotNull(state)
        val bundle = pageState.bundle ?: ParamsBundle()
        when (pageState.position) {
            // Positions other than 13 and 14 do nothing. The position doubles as the request code,
            // so onActivityResult can tell which screen returned.
            13 -> {
                val intent: Intent = WeatherSettingsIntents.createCurrentWeatherSettingsIntent(bundle)
                startActivityForResult(intent, 13)
            }

            14 -> {
                val intent: Intent = WeatherSettingsIntents.createForecastWeatherSettingsIntent(bundle)
                startActivityForResult(intent, 14)
            }
        }
    }

    private fun getListView(): ListView {
        return requireView().findViewById<ListView>(IconIds.weatherList)
    }

    private fun setUpList(container: ViewGroup) {
        val activity = requireActivity()
        val title = container.findViewById<TextView>(IconIds.titleText)
        title.text = viewModel.getLocation().name
        // The title is filled and then hidden at once, so it takes no space in the layout.
        title.setVisibleOrGone(false)

        // This is a one-time snapshot of the current weather items; nothing in this fragment
        // rebuilds the list afterwards.
        val items = viewModel.weatherItems.value.map {
            LandscapeSelectionItem(it.id, it.title).also { item ->
                val station = it.station
                // When an entry has a station, the station summary replaces the entry's own
                // summary.
                val summary = if (station != null) StationsInfoSummaryUtil.buildStationSummary(station) else it.summary
                item.summary = summary
            }
        }

        adapter = LocationListAdapter(activity, StringIds.weatherItemLayout, items.toMutableList())

        val listView = getListView()
        listView.adapter = adapter
        // Only the row position is passed to the view model.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            viewModel.onWeatherItemClick(position)
        }
    }

    private fun notifyResult(requestCode: Int) {
        viewModel.onActivityResult(requestCode)
    }

    companion object {
        /**
         * Stores the possibly null location id under extra_location_id in the fragment's
         * arguments.
         */
        fun newInstance(locationId: String?): LocationPropertiesFragment2 {
            val fragment = LocationPropertiesFragment2()
            val args = Bundle()
            args.putString("extra_location_id", locationId)
            fragment.setArguments(args)
            return fragment
        }
    }


}
