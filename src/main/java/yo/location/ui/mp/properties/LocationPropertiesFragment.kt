/*
 * Drives the screen that edits one location's properties: LocationPropertiesViewModel holds the
 * state and decisions, and this fragment renders it and sends user actions back.
 * onCreateContentView subscribes one handler per view-model stream, and each handler refreshes one
 * section (home, landscape, season, details, weather), the options menu, or opens a dialog. Switch
 * toggles, clicks, menu items and dialog answers go back through view-model methods, so the
 * fragment keeps no location state of its own. Request code 12 links startLocationPicker to
 * onActivityResult, and closeSignal ends the screen by returning the edit state as an Intent
 * result.
 */
package yo.location.ui.mp.properties

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import rs.core.CoreConfig
import rs.core.p
import rs.core.android.createSettingsIntent
import rs.core.android.refresh
import rs.core.android.PermissionUtil
import rs.core.locale.LocalizedStrings
import rs.lib.AppLog
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.util.BooleanUtil
import rs.lib.ui.WindowHelper
import yo.core.location.climate.ClimateSeasons
import yo.lib.LandscapeIntents
import yo.lib.mp.PermissionType
import yo.lib.mp.StorageHolder
import yo.lib.permission.ActivityPermissionDelegate
import yo.lib.permission.PermissionUiController
import yo.location.ui.mp.IconIds
import yo.location.ui.mp.LayoutIds
import yo.location.ui.mp.SearchIconIds
import yo.location.ui.mp.StringIds
import yo.location.ui.mp.properties.viewmodel.LocationIdState
import yo.location.ui.mp.properties.viewmodel.LocationPropertiesViewModel
import yo.location.ui.mp.properties.viewmodel.SeasonState
import yo.ui.TextInputDialog
import yo.ui.YoFragment
import yo.ui.view.YoSwitch
import yo.viewmodel.PageState
import yo.viewmodel.PermissionRequest

class LocationPropertiesFragment : YoFragment() {
    /**
     * Assigned in onCreateContentView; every findViewById helper below reads it, so none may run
     * before the content view exists.
     */
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: LocationPropertiesViewModel
    /**
     * Keeps the callbacks of requests it started, looked up by request code in
     * onRequestPermissionsResult.
     */
    private val permissionRequester = PermissionUiController(this)
    /**
     * Holds only the rename dialog, so onStop can dismiss it. The other AlertDialogs here are not
     * tracked.
     */
    private var activeDialog: AlertDialog? = null

    init {
        logTag = "LocationPropertiesFragment"
    }

    /**
     * The season switch, shared by updateSeasonSection and both dialog cancel paths that uncheck
     * it.
     */
    private fun getLocationSwitch(): SwitchCompat {
        return rootView.findViewById(IconIds.seasonSwitch)
    }

    /**
     * Only location requests are accepted: any other first permission type throws Error, and an
     * empty list fails on index 0. The permissions asked for come from
     * PermissionUtil.getRequiredPermissions(), not from request.permissions, and a null listener
     * makes checkNotNull throw.
     */
    private fun requestPermission(request: PermissionRequest) {
        if (request.permissions[0] != PermissionType.LOCATION) {
            throw Error("Unsupported permission ${request.permissions[0]}")
        }
        permissionRequester.requestPermissionsWithCallback(
            request.requestCode,
            PermissionUtil.getRequiredPermissions(),
            checkNotNull(request.listener)
        )
    }

    /**
     * Packs the id, home-changed and renamed flags under fixed extra keys that the calling screen
     * must read with the same spelling, then finishes with RESULT_OK.
     */
    private fun returnResult(state: LocationEditState) {
        val result = Intent().apply {
            putExtra("extra_location_id", state.id)
            putExtra("exta_location_changed", state.homeChanged)
            putExtra("extra_location_renamed", state.renamed)
        }
        AppLog.logTagged(logTag, "onResult: $state")
        finishWithResult(Activity.RESULT_OK, result)
    }

    /**
     * Position 11 refreshes the activity and returns before the second check. Position 12 opens
     * the landscape picker, and any other position is ignored.
     */
    private fun handleNavigation(navigation: PageState) {
        when (navigation.position) {
            11 -> {
                refresh(requireActivity())
                refresh(requireActivity())
                return
            }
        }
        when (navigation.position) {
            12 -> startLocationPicker()
        }
    }

    /**
     * Seeds the picker with viewModel.resolvedLocationId.
     */
    private fun startLocationPicker() {
        // Request code 12 is answered in onActivityResult with the selected landscape
        startActivityForResult(
            LandscapeIntents.createPickLandscapeIntent(viewModel.resolvedLocationId),
            12
        )
    }

    /**
     * Both season controls share one enabled state, which updateSeasonSection takes from the
     * switch's selected value.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        rootView.findViewById<View>(IconIds.overrideSeasonButton).isEnabled = enabled
        rootView.findViewById<View>(IconIds.seasonName).isEnabled = enabled
    }

    /**
     * The message joins two translated sentences with a space. The only button formats the options
     * label into "{0}" and opens the system settings for this app. The dialog is not kept in
     * activeDialog.
     */
    private fun showLocationRestrictedDialog() {
        val activity = getActivity()
        AlertDialog.Builder(activity).apply {
            setMessage(
                "${
                    LocalizedStrings.translate("Location access restricted for YoWindow.")
                } ${
                    LocalizedStrings.translate("Enable location access in YoWindow system settings.")
                }"
            )
            setPositiveButton(
                LocalizedStrings.formatString(
                    "Open {0}",
                    LocalizedStrings.getOptionsLabel()
                )
            ) { _, _ -> openAppSettings() }
        }.create().show()
    }

    private fun openAppSettings() {
        val context = requireContext()
        startActivity(createSettingsIntent(context))
    }

    /**
     * Whatever TextInputDialog.show returns, possibly null, is stored so onStop can dismiss it.
     * Its dismiss callback clears the reference, and a submitted name goes to viewModel.onRenamed.
     */
    private fun showRenameDialog(name: String) {
        activeDialog = TextInputDialog(requireActivity()).apply {
            onDismiss = { clearDialogReference() }
            onSubmit = { text -> onRenameConfirmed(text) }
        }.show(
            LocalizedStrings.translate("Rename"),
            LocalizedStrings.translate("Name"),
            name,
            1
        )?.apply { show() }
    }

    private fun clearDialogReference() {
        activeDialog = null
    }

    private fun onRenameConfirmed(text: String) {
        viewModel.onRenamed(text)
    }

    /**
     * OK forwards to viewModel.onSeasonClick. Cancel calls dialog.cancel(), which also fires the
     * cancel listener, so both Cancel and back/outside touches uncheck the season switch.
     */
    private fun showOverrideSeasonWarning(title: String) {
        val warningLabel = LocalizedStrings.translate("Warning").uppercase()
        val prompt = LocalizedStrings.formatString("Do you really want to override the season for {0}?", title)
        AlertDialog.Builder(getActivity()).apply {
            setMessage(prompt)
            setTitle(warningLabel)
            setPositiveButton("OK") { _, _ -> viewModel.onSeasonClick() }
            setNegativeButton(LocalizedStrings.translate("Cancel")) { dialog, _ -> cancelDialog(dialog) }
            setOnCancelListener { uncheckSwitchOnCancel() }
        }.create().show()
    }

    private fun cancelDialog(dialog: DialogInterface) {
        dialog.cancel()
    }

    private fun uncheckSwitchOnCancel() {
        getLocationSwitch().isChecked = false
    }

    /**
     * Labels are built index by index through seasonKeys, so seasonKeys needs at least as many
     * entries as seasonNames. A key with no name gives an empty string before translation.
     * selected is the item checked at first, and cancelling unchecks the switch.
     */
    private fun showSeasonChooser(selected: Int) {
        val names = Array(ClimateSeasons.seasonNames.size) { index ->
            val key = ClimateSeasons.seasonKeys[index]
            val name = ClimateSeasons.seasonNames[key] ?: ""
            LocalizedStrings.translate(name)
        }
        AlertDialog.Builder(getActivity()).apply {
            setTitle(LocalizedStrings.translate("Override current season"))
            setSingleChoiceItems(names, selected) { dialog, which -> onSeasonChosen(dialog, which) }
            setOnCancelListener { uncheckSwitchOnCancel() }
        }.create().show()
    }

    /**
     * The dialog is closed first, then the chosen index goes to the view model.
     */
    private fun onSeasonChosen(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        viewModel.onSeasonSelected(which)
    }

    /**
     * optionState must be non-null whenever it emits, or checkNotNull throws. When it is not
     * visible, the section is hidden and nothing else is updated.
     */
    private fun updateHomeSection() {
        val optionState = checkNotNull(viewModel.optionState.value)
        AppLog.logTagged(logTag, "updateHomeSection: $optionState")
        val homeGroup = rootView.findViewById<View>(IconIds.homeSection)
        homeGroup.setVisibleOrGone(optionState.visible)
        if (!optionState.visible) {
            return
        }
        homeGroup.findViewById<ImageView>(IconIds.homeIcon).setImageResource(
            if (optionState.checked) SearchIconIds.geoLocationIcon else yo.os.resources.DrawableIds.locationIcon
        )
        homeGroup.findViewById<YoSwitch>(IconIds.useCurrentLocationSwitch).apply {
            setText(LocalizedStrings.translate("Use current location"))
            // The listener is detached while isChecked is set from state so this update is not
            // reported back as a user change, then attached again.
            setOnCheckedChangeListener(null)
            isChecked = optionState.checked
            setOnCheckedChangeListener { _, isChecked ->
                viewModel.onUseCurrentLocationChanged(isChecked)
            }
        }
        homeGroup.findViewById<TextView>(IconIds.homeLocationName).text = optionState.label
    }

    /**
     * The row's click listener is set again on every emission, replacing the earlier one.
     */
    private fun updateLandscapeSection(landscapeName: String) {
        rootView.findViewById<TextView>(IconIds.landscapeTitle).text =
            LocalizedStrings.translate("Landscape")
        rootView.findViewById<TextView>(IconIds.landscapeName).text = landscapeName
        rootView.findViewById<View>(IconIds.landscapeRow).setOnClickListener {
            viewModel.onLandscapeClick()
        }
    }

    /**
     * Texts are written only while the section is shown. A hidden section keeps its old texts.
     */
    private fun updateDetailsSection(state: LocationIdState) {
        rootView.findViewById<View>(IconIds.detailsSection).setVisibleOrGone(state.hasLocationId)
        if (state.hasLocationId) {
            rootView.findViewById<TextView>(IconIds.detailsTitle).text = state.label
            rootView.findViewById<TextView>(IconIds.detailsText).text = state.text
        }
    }

    /**
     * The section is visible only in CoreConfig.debugMode, but its views are updated either way.
     */
    private fun updateSeasonSection(state: SeasonState) {
        rootView.findViewById<View>(IconIds.seasonSection).visibility =
            if (CoreConfig.debugMode) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(IconIds.overrideSeasonButton).run {
            text = LocalizedStrings.translate("Override current season")
            setOnClickListener { viewModel.requestSeasonPicker() }
        }
        rootView.findViewById<TextView>(IconIds.seasonName).apply {
            setOnClickListener { viewModel.showSeasonPicker() }
            text = state.title
        }
        getLocationSwitch().apply {
            // Same detach-set-reattach pattern as the home switch, so a state update does not call
            // onHomeToggled.
            setOnCheckedChangeListener(null)
            isChecked = state.selected
            setOnCheckedChangeListener { _, isChecked -> viewModel.onHomeToggled(isChecked) }
        }
        setButtonsEnabled(state.selected)
    }

    /**
     * With no weather items, the header is hidden and any child fragment in the container is
     * removed. Otherwise each emission builds a new LocationPropertiesFragment2 and replaces the
     * container's content. Both transactions use commit(), so they take effect asynchronously.
     */
    private fun updateWeatherFragment() {
        val hasWeatherItems = viewModel.hasWeatherItems()
        val weatherHeader = rootView.findViewById<TextView>(IconIds.weatherTitle)
        weatherHeader.setVisibleOrGone(hasWeatherItems)
        if (!hasWeatherItems) {
            val existingFragment = childFragmentManager.findFragmentById(IconIds.weatherContainer)
            if (existingFragment != null) {
                childFragmentManager.beginTransaction().remove(existingFragment).commit()
            }
            return
        }
        weatherHeader.text = LocalizedStrings.translate("Weather")
        val fragment = LocationPropertiesFragment2.newInstance(viewModel.locationId).apply {
            arguments = this@LocationPropertiesFragment.arguments
        }
        childFragmentManager.beginTransaction().replace(IconIds.weatherContainer, fragment).commit()
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(StringIds.locationPropertiesLayout, container, false) as ViewGroup
        val activity = getActivity() as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(IconIds.iconSlotBigX)
        activity.setSupportActionBar(toolbar)
        // The toolbar's up arrow goes through isBackHandled, so it behaves exactly like the back
        // key.
        toolbar.setNavigationOnClickListener { isBackHandled() }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel.title.subscribe { setTitleText(it) }
        viewModel.optionState.subscribe { updateHomeSection() }
        viewModel.navigation.subscribe { handleNavigation(it) }
        viewModel.currentLocationEvent.subscribe { notice ->
            Toast.makeText(activity, notice.message, BooleanUtil.toInt(notice.isImportant)).show()
        }
        viewModel.permissionRequest.subscribe { requestPermission(it) }
        viewModel.useCurrentLocationEvent.subscribe { showLocationRestrictedDialog() }
        viewModel.closeSignal.subscribe { returnResult(checkNotNull(it)) }
        // Rebuilds the menu so onCreateOptionsMenu reads the new homeState.
        viewModel.homeState.subscribe { invalidateMenu() }
        viewModel.renameRequest.subscribe { showRenameDialog(it ?: "") }
        viewModel.landscapeName.subscribe { updateLandscapeSection(it) }
        viewModel.seasonState.subscribe { updateSeasonSection(it) }
        viewModel.seasonSelection.subscribe { showSeasonChooser(it) }
        viewModel.homeTitleEvent.subscribe { showOverrideSeasonWarning(it) }
        viewModel.weatherItems.subscribe { updateWeatherFragment() }
        viewModel.locationIdState.subscribe { updateDetailsSection(it) }
        WindowHelper.installInsetsListener(rootView)
        return rootView
    }

    /**
     * Only request 12 with RESULT_OK is handled. If the selectedLandscapeId extra is missing, the
     * method returns before super.onActivityResult runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        p(logTag.toString(), "onActivityResult: request=$requestCode, result=$resultCode")
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            val landscapeId = data?.getStringExtra("selectedLandscapeId") ?: return
            viewModel.onLandscapeSelected(landscapeId)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * ViewModelProvider(this) scopes the view model to this fragment. The permission delegate is
     * set again on each onCreate so it refers to the current activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(LocationPropertiesViewModel::class.java)
        viewModel.locationPermission = ActivityPermissionDelegate(requireActivity(), StorageHolder.permissions)
        optionsMenuEnabled = true
    }

    /**
     * The view model is told before the base class tears the view down.
     */
    override fun onDestroyView() {
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so repeated invalidateMenu calls don't stack duplicate items.
        // homeState must already hold a value, or !! throws.
        menu.clear()
        val homeState = viewModel.homeState.value!!
        inflater.inflate(LayoutIds.locationPropertiesMenu, menu)
        menu.findItem(IconIds.renameItem).apply {
            title = LocalizedStrings.translate("Rename")
            isVisible = homeState.expanded
        }
        menu.findItem(IconIds.setHomeItem).apply {
            title = LocalizedStrings.translate("Set as Home")
            isVisible = homeState.selected
        }
    }

    /**
     * Only rename and set-home are consumed here. Other items, including the up arrow, go to the
     * base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            IconIds.setHomeItem -> {
                viewModel.onMakeHomeClick()
                return true
            }
            IconIds.renameItem -> {
                viewModel.onRenameClick()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A code with no pending callback here goes to the base class unchanged.
        if (permissionRequester.hasPendingCallback(requestCode)) {
            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        // Closes the rename dialog when the screen stops. Untracked dialogs stay open.
        activeDialog?.dismiss()
        super.onStop()
    }

    /**
     * The advanced section follows CoreConfig.advancedMode. With no arguments,
     * viewModel.onViewCreated is never called, so the view model gets no location to load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootView.findViewById<View>(IconIds.advancedSection).visibility =
            if (CoreConfig.advancedMode) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(IconIds.advancedTitle).text =
            LocalizedStrings.translate("Advanced")
        arguments?.let { viewModel.onViewCreated(LocationArgs.fromBundle(it)) }
    }

    /**
     * Always returns true, so the fragment never closes itself on back. The view model decides
     * what happens.
     */
    override fun isBackHandled(): Boolean {
        viewModel.onBackPressed()
        return true
    }
}
