/*
 * Runs a settings screen whose RecyclerView lists a provider header and the providers, followed by
 * a loading row, a station section or an error section, all driven by
 * CurrentWeatherSettingsViewModel. onCreateContent connects the two directions of traffic.
 * View-model callbacks become dialogs, scrolling, URL opening and map launches, and adapter taps
 * become view-model calls. This activity owns the adapter's item list, and rebuildItems clears and
 * refills it whenever stations update. The view model and the adapter must both exist before any
 * rebuild, because providerAdapter reads the adapter back from the RecyclerView.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.util.ParamsBundle
import rs.core.util.ThreadUtil
import rs.lib.android.util.BundleUtils2
import rs.lib.android.util.BundleUtils
import rs.lib.ui.WindowHelper
import yo.lib.mp.model.YoModel
import yo.lib.viewmodel.android.applyIntent
import yo.ui.YoActivity
import yo.ui.util.UriUtil
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.PageState
import yo.viewmodel.ScreenState
import yo.viewmodel.ViewStatus
import yo.weather.ui.mp.map.StationsMapActivity
import yo.weather.ui.mp.viewmodel.ButtonErrorItem
import yo.weather.ui.mp.viewmodel.CurrentWeatherSettingsViewModel
import yo.weather.ui.mp.viewmodel.HeaderItem
import yo.weather.ui.mp.viewmodel.ItemType
import yo.weather.ui.mp.viewmodel.ListItem
import yo.weather.ui.mp.viewmodel.StationItem

class CurrentWeatherSettingsActivity : YoActivity(YoModel.buildAsyncAccess()) {
    /**
     * Assigned in onCreateContent, so every handler below depends on that having run first.
     */
    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * Looks the view up again on every access instead of caching it.
     */
    private val recyclerView: RecyclerView
        get() = findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * The cast only holds once onCreateContent has attached a WeatherListAdapter.
     */
    private val providerAdapter: WeatherListAdapter
        get() = recyclerView.adapter as WeatherListAdapter
    /**
     * Snapshot of the license state, compared in onStart to detect a change made while the screen
     * was away.
     */
    private var isUnlimitedLicense = false

    /**
     * Keeping one stored function object lets onBeforeDestroy unsubscribe the exact object that
     * was subscribed.
     */
    private val titleObserver: (String) -> Unit = ::applyTitle



    override fun onCreateContent(bundle: Bundle?) {
        setContentView(R.layout.list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClicked(it) }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        isUnlimitedLicense = YoModel.licenseManager.isUnlimited

        viewModel = ViewModelProvider(this).get(
            CurrentWeatherSettingsViewModel::class.java,
        )

        viewModel.title.subscribe(titleObserver)

        viewModel.setOnItemChanged { onItemTapped(it) }
        viewModel.setOnForecastDialog { handleViewState(it) }
        viewModel.setOnUseLocationPrompt { onMessageReceived(it) }
        viewModel.setOnLinkClick { onUrlClicked(it) }
        viewModel.setOnMapRequested { onNavigationEvent(it) }
        viewModel.setOnStationChosen { onItemScrollRequested(it) }
        viewModel.setOnLicenseRequired { onCloseRequested() }
        viewModel.setOnConfirmStationDialog { onActionRequested(it) }
        viewModel.setOnFinish { finishFromViewModel() }

        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        val adapter = WeatherListAdapter()
        adapter.itemClickListener = { position ->
            bindItemAtPosition(adapter, position)
        }
        adapter.setStationClickListener { position ->
            handleStationClick(adapter, position)
        }
        adapter.setBoundListener { item ->
            handleItemSelected(item)
        }
        adapter.setActionListener {
            onRefreshRequested()
        }
        adapter.setLinkClickListener { position ->
            onAddClicked(position)
        }
        adapter.setItemActionListener { item ->
            onSettingsChanged(item)
        }
        recyclerView.adapter = adapter
        // Stays null when the launching intent carried no extras, and the view model receives that
        // null as is.
        var args: ParamsBundle? = null
        val extras = intent.extras
        if (extras != null) {
            args = ParamsBundle(BundleUtils.toMap(extras))
        }
        viewModel.applyLaunchArgs(args)
        // Registered after the launch arguments are applied, and the initial list is built
        // explicitly on the next call.
        viewModel.setOnStationsUpdated {
            onListRefresh()
        }

        // Must follow the adapter assignment above, since rebuildItems fills
        // providerAdapter.items.
        rebuildItems()

        val root: View = findViewById(android.R.id.content)
        WindowHelper.installInsetsListener(root)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are dropped before reaching the view model or super.
        if (resultCode != RESULT_OK) {
            return
        }
        val state = ScreenState(requestCode, resultCode)
        state.applyIntent(data)
        viewModel.onStationResult(state)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The view model gets the first chance, and a true return consumes the back press.
        if (viewModel.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Skips the license check when content creation has not run.
        if (!isCreated()) return
        val newIsUnlimitedLicense = YoModel.licenseManager.isUnlimited
        if (isUnlimitedLicense != newIsUnlimitedLicense) {
            isUnlimitedLicense = newIsUnlimitedLicense
            // A license change redraws every row, because rows may render differently for
            // unlimited users.
            providerAdapter.notifyDataSetChanged()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onNavigationClicked(view: View) {
        onBackPressed()
    }

    private fun onItemTapped(item: ListItem) {
        providerAdapter.onItemUpdated(item)
    }

    private fun handleViewState(state: ActionItemViewModel) {
        applyViewState(state)
    }

    private fun onMessageReceived(message: String) {
        showConfirmDialog(message)
    }

    private fun onUrlClicked(url: String) {
        val uri = Uri.parse(url)
        UriUtil.openUri(this, uri)
    }

    /**
     * Detaches the title observer and empties the list so the adapter holds no items past
     * destruction.
     */
    override fun onBeforeDestroy() {
        viewModel.title.unsubscribe(titleObserver)
        providerAdapter.items.clear()
    }

    private fun onNavigationEvent(state: PageState) {
        launchStationsMap(state)
    }

    private fun onItemScrollRequested(item: ListItem) {
        scrollToItem(item)
    }

    private fun onCloseRequested() {
        DialogHelper.showUnlockDialog(this)
    }

    private fun onActionRequested(state: ActionItemViewModel) {
        // The station action runs only when the user confirms the warning.
        DialogHelper.showWarningDialog(this, state.title) {
            runAction(state)
        }
    }

    private fun runAction(state: ActionItemViewModel) {
        state.onClick?.invoke()
    }

    private fun launchStationsMap(state: PageState) {
        // 11 is the request code for the stations map
        when (state.position) {
            // Any other position is ignored. The map starts only when the bundle converts into
            // non-null Android extras, and the position doubles as the result request code that
            // comes back through onActivityResult.
            11 -> {
                val intent = Intent(this, StationsMapActivity::class.java)
                val bundle = state.bundle
                if (bundle != null) {
                    val extras = bundle.toMap()
                    if (extras != null) {
                        val intentExtras = BundleUtils2.toBundle(extras)
                        if (intentExtras != null) {
                            intent.putExtras(intentExtras)
                            startActivityForResult(intent, state.position)
                        }
                    }
                }
            }
        }
    }

    private fun applyTitle(title: String) {
        setTitle(title)
    }

    private fun scrollToItem(item: ListItem) {
        val index = providerAdapter.indexOfItem(item)
        // A negative index means the item is not in the list, so nothing scrolls.
        if (index < 0) {
            return
        }
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        // Offset 0 places the item at the top edge of the list.
        linearLayoutManager.scrollToPositionWithOffset(index, 0)
    }

    private fun applyViewState(state: ActionItemViewModel) {
        // Its three handlers run the item's onClick, onLongClick and onSwipe respectively, each
        // only if present.
        DialogHelper.showConsentDialog(
            this,
            state.title,
            { runPrimaryAction(state) },
            { runSecondaryAction(state) },
            { runTertiaryAction(state) },
        )
    }

    private fun runPrimaryAction(state: ActionItemViewModel) {
        state.onClick?.invoke()
    }

    private fun runSecondaryAction(state: ActionItemViewModel) {
        state.onLongClick?.invoke()
    }

    private fun runTertiaryAction(state: ActionItemViewModel) {
        state.onSwipe?.invoke()
    }

    private fun showConfirmDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // Yes confirms and No cancels the view model's current prompt, with labels taken from
        // LocalizedStrings.
        builder.setPositiveButton(LocalizedStrings.translate("Yes")) { dialog, which ->
            onConfirmPositive(dialog, which)
        }
        builder.setNegativeButton(LocalizedStrings.translate("No")) { dialog, which ->
            onConfirmNegative(dialog, which)
        }
        builder.create().show()
    }

    private fun onConfirmPositive(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        viewModel.onConfirmCurrent()
    }

    private fun onConfirmNegative(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        viewModel.onCancelCurrent()
    }

    private fun bindItemAtPosition(adapter: WeatherListAdapter, position: Int) {
        // provider
        val providerItem = viewModel.providerItem ?: error("Required value was null.")
        // Positions are made relative to the first row after the header. For example, with the
        // header at 0 and three providers, position 2 gives i = 1 and selects providers[1].
        var index = adapter.indexOfItem(providerItem) + 1
        var i = position - index
        // An index past the providers falls through to the station section.
        if (i < viewModel.providers.size) {
            val item = viewModel.providers[i]
            viewModel.selectProvider(item)
            return
        }

        // station
        val mapItem = viewModel.mapItem ?: error("Required value was null.")
        // Same arithmetic against the station header. With the header at 4, position 6 gives i = 1
        // and selects stations[1].
        index = adapter.indexOfItem(mapItem) + 1
        i = position - index
        if (i < viewModel.stations.size) {
            val item = viewModel.stations[i]
            viewModel.onStationSelected(item)
        }
    }

    private fun handleStationClick(adapter: WeatherListAdapter, position: Int) {
        val stationHeaderItem = viewModel.mapItem ?: error("Required value was null.")
        val stationHeaderPosition = adapter.indexOfItem(stationHeaderItem)
        // A missing header is reported to CrashReporter without crashing, and the tap is ignored.
        if (stationHeaderPosition == -1) {
            CrashReporter.recordException(
                IllegalStateException("onItemClick(), stationHeaderPosition is -1"),
            )
            return
        }
        // Rows after the station header map one to one onto viewModel.stations, so header at 4 and
        // position 5 gives stationPosition 0.
        val stationPosition = position - (stationHeaderPosition + 1)
        if (stationPosition < 0) {
            throw IllegalStateException("Unexpected stationPosition = $stationPosition")
        }
        // The list sizes and positions are recorded before throwing, so the crash report shows how
        // the adapter and view model disagreed.
        if (stationPosition > viewModel.stations.size - 1) {
            CrashReporter.setInt("stationItems.size", viewModel.stations.size)
            CrashReporter.setInt("stationHeaderPosition", stationHeaderPosition)
            CrashReporter.setInt("globalPosition", position)
            throw IllegalStateException("position > stationItems.size - 1")
        }
        val item = viewModel.stations[stationPosition]
        viewModel.onStationClick(item)
    }

    private fun handleItemSelected(item: ListItem) {
        // Only station rows are forwarded, and other item types are ignored.
        if (item !is StationItem) return
        viewModel.onStationRemove(item)
    }

    private fun onRefreshRequested() {
        viewModel.refreshStations()
    }

    /**
     * The adapter's position argument is not needed, since the view model knows which link
     * applies.
     */
    private fun onAddClicked(@Suppress("UNUSED_PARAMETER") ignore: Int) {
        viewModel.onPwsLinkClick()
    }

    /**
     * The clicked item is ignored, and any such action opens the station map flow.
     */
    private fun onSettingsChanged(@Suppress("UNUSED_PARAMETER") ignore: ListItem) {
        viewModel.onStationMapClick()
    }

    private fun onListRefresh() {
        rebuildItems()
    }

    private fun finishFromViewModel() {
        finish()
    }

    private fun rebuildItems() {
        // Asserts main-thread use, because the adapter's list is mutated and redrawn here.
        ThreadUtil.assertMainThread()
        val stationFilter = viewModel.stationFilter
        val items = providerAdapter.items
        items.clear()
        // The provider header and its providers always lead the list, whatever the station state.
        items.add(viewModel.providerItem)
        items.addAll(viewModel.providers)
        val stations = viewModel.stations
        // While loading, a single loading row replaces the whole station section.
        if (stationFilter == ViewStatus.PROGRESS) {
            items.add(ListItem(ItemType.TYPE_LOADING))
        } else if (stationFilter == ViewStatus.ERROR) {
            // On error, the stations and the add item stay visible, followed by a Retry button row
            // carrying an error label.
            items.addAll(stations)
            items.add(viewModel.addStationItem)
            items.add(
                ButtonErrorItem(LocalizedStrings.translate("Retry"), LocalizedStrings.translate("Error")),
            )
        } else {
            // Without stations, the map header is left out and only the add item follows the
            // providers.
            if (viewModel.stations.isEmpty()) {
                items.add(viewModel.addStationItem)
            } else {
                items.add(viewModel.mapItem)
                items.addAll(stations)
                items.add(viewModel.addStationItem)
            }
        }
        // The whole list is replaced, so a full redraw is signalled rather than per-item changes.
        providerAdapter.notifyDataSetChanged()
    }
}
