/*
 * Shows the weather for the selected station from a StationsMapViewModel scoped to the activity
 * rather than to this fragment. The observer is subscribed to weatherState when the content view
 * is created and unsubscribed when the view is destroyed, while loading starts in onStart and is
 * cancelled in onStop. Each emitted ViewResult goes through handleState to bindState, which
 * toggles the loading container and, when data is present, passes the ListItemData to applyItem to
 * fill the message and icon.
 */
package yo.host.ui.weather.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import rs.lib.AppLog
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.lib.widget.WidgetIcons
import yo.ui.YoFragment
import yo.viewmodel.ViewResult
import yo.weather.ui.mp.WeatherDimenIds
import yo.weather.ui.mp.WeatherLayoutIds
import yo.weather.ui.mp.viewmodel.ListItemData
import yo.weather.ui.mp.viewmodel.StationsMapViewModel

class StationWeatherFragment : YoFragment() {
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: StationsMapViewModel

    private val containerView: View get() = rootView.findViewById(WeatherDimenIds.listSpacing)
    private val messageView: TextView get() = rootView.findViewById(WeatherDimenIds.tooltipHeight)
    private val iconView: ImageView get() = rootView.findViewById(WeatherDimenIds.cardPadding)

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AppLog.logTagged(LOG_TAG, "doCreateView")

        rootView = inflater.inflate(WeatherLayoutIds.menuStations, container, false) as ViewGroup
        // Scoped to the activity, so the same instance outlives this fragment's view and is
        // returned to any other caller in that activity.
        viewModel = ViewModelProvider(requireActivity()).get(StationsMapViewModel::class.java)
        viewModel.weatherState.subscribe(observer)

        return rootView
    }

    override fun onDestroyView() {
        AppLog.logTagged(LOG_TAG, "onDestroyView")
        // The view model outlives the view, so without this the observer would keep updating views
        // that are no longer shown.
        viewModel.weatherState.unsubscribe(observer)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        viewModel.loadSelectedWeather()
    }

    override fun onStop() {
        viewModel.cancelWeatherTask()
        super.onStop()
    }

    /**
     * Kept in a field so the same lambda instance is passed to both subscribe and unsubscribe.
     */
    private val observer: (ViewResult?) -> Unit = { state -> handleState(this, state) }

    private fun bindState(state: ViewResult) {
        // The loading container shows only while isLoading is true, and message and icon start
        // hidden so a result without data leaves both gone.
        containerView.setVisibleOrGone(state.isLoading)
        messageView.setVisibleOrGone(false)
        iconView.setVisibleOrGone(false)
        // Null data returns here; non-null data that is not a ListItemData throws
        // ClassCastException.
        val itemData = state.data as ListItemData? ?: return

        applyItem(itemData)
    }

    private fun applyItem(item: ListItemData) {
        // A null or empty title hides the message view, otherwise the title becomes its text; the
        // icon is shown in both cases.
        val missingWeather = item.title.isNullOrEmpty()
        messageView.setVisibleOrGone(!missingWeather)
        if (!missingWeather) messageView.text = item.title

        iconView.setVisibleOrGone(true)
        iconView.setImageResource(WidgetIcons.defaultIconId + item.iconRes)
    }

    companion object {
        private const val LOG_TAG = "StationWeatherFragment"
        private fun handleState(fragment: StationWeatherFragment, state: ViewResult?) {
            // checkNotNull throws IllegalStateException if a null state is emitted.
            fragment.bindState(checkNotNull(state))
        }
    }
}
