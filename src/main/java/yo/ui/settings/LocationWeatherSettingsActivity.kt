/*
 * Lists a location's weather settings entries and opens the current or forecast weather settings
 * screen for the chosen entry. LocationSummaryViewModel drives the screen: its title and items
 * events call back into the activity through companion helpers, and a list click goes to
 * viewModel.onItemClick. The model's onActivityOpen then supplies a PageState naming the screen to
 * open. When that screen returns, onActivityResult calls refresh so the list can be rebuilt, and
 * onBeforeDestroy pauses the model.
 */
package yo.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import rs.lib.mp.ui.LandscapeSelectionItem
import rs.lib.ui.WindowHelper
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationListAdapter
import yo.os.resources.StringIds
import yo.ui.UiLayoutIds
import yo.ui.UiStringIds
import yo.ui.YoActivity
import yo.ui.weather.WeatherSettingsIntents
import yo.viewmodel.PageState
import yo.weather.ui.mp.viewmodel.LocationSummaryViewModel
import yo.weather.ui.mp.viewmodel.PropertyViewState
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

class LocationWeatherSettingsActivity : YoActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: LocationSummaryViewModel
    private lateinit var adapter: LocationListAdapter
    private val listView: ListView
        get() = findViewById(UiLayoutIds.toolbarLayout)

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(UiStringIds.messageString)

        val toolbar = findViewById<Toolbar>(UiLayoutIds.panelLayout)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackClicked(this, it)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // ViewModelProvider scoped to this activity returns the same model instance across
        // configuration changes.
        viewModel = ViewModelProvider(this).get(LocationSummaryViewModel::class.java)
        viewModel.titleChanged.add { setTitleFromText(this, it) }
        viewModel.itemsChanged.add { updateLocations(this, it) }
        viewModel.onActivityOpen = { handleViewEvent(this, it) }
        // This is called after the handlers are attached, so any title or items events it triggers
        // reach this activity.
        viewModel.onLocationRenamed()

        val contentView = findViewById<View>(android.R.id.content)
        WindowHelper.installInsetsListener(contentView)
    }

    override fun onBeforeDestroy() {
        viewModel.onPause()
        super.onBeforeDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive before the async model is ready are dropped, and no refresh happens.
        if (!isAsyncReady()) {
            return
        }
        viewModel.refresh()
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun openWeatherScreen(state: PageState) {
        // For example, position 1 opens current weather settings and 2 opens the forecast
        // settings; any other value throws. The position also serves as the request code.
        val intent: Intent = when (state.position) {
            1 -> WeatherSettingsIntents.createCurrentWeatherSettingsIntent(state.bundle)
            2 -> WeatherSettingsIntents.createForecastWeatherSettingsIntent(state.bundle)
            else -> throw IllegalArgumentException("Unexpected code " + state.position)
        }
        startActivityForResult(intent, state.position)
    }

    private fun populateList(list: List<PropertyViewState>) {
        val uiItems = ArrayList<LandscapeSelectionItem>(list.size)
        for (index in list.indices) {
            val item = list[index]
            // Each item's position, turned into a string, becomes the selection item's id, and its
            // title becomes the label.
            val uiItem = LandscapeSelectionItem(item.position.toString(), item.title.toString())
            // item 0 takes its summary from the view model's location when one is set
            uiItem.summary = (if (item.position == 0 && (viewModel.getLocation() != null))
                StationsInfoSummaryUtil.buildStationSummary(checkNotNull(viewModel.getLocation()))
            else
                item.summary
            )
            uiItems.add(uiItem)
        }
        // Every items update builds a fresh adapter that replaces the previous one, and the click
        // listener is set again.
        adapter = LocationListAdapter(this, StringIds.listItemLayout, uiItems)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }

    /**
     * The listener is created once with the activity and forwards every click to the companion's
     * onItemClicked.
     */
    private val itemClickListener: AdapterView.OnItemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            onItemClicked(this, parent, view, position, id)
        }


    companion object {
        /**
         * Each helper just forwards to the activity instance it is given.
         */
        private fun onBackClicked(activity: LocationWeatherSettingsActivity, view: View) {
            activity.onBackPressed()
        }

        private fun setTitleFromText(activity: LocationWeatherSettingsActivity, text: String) {
            activity.title = text
        }

        private fun updateLocations(activity: LocationWeatherSettingsActivity, list: List<PropertyViewState>) {
            activity.populateList(list)
        }

        private fun handleViewEvent(activity: LocationWeatherSettingsActivity, state: PageState) {
            activity.openWeatherScreen(state)
        }

        private fun onItemClicked(
            activity: LocationWeatherSettingsActivity,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Only the clicked position goes to the model; parent, view and id are ignored.
            activity.viewModel.onItemClick(position)
        }
    }
}
