/*
 * A weather settings screen that mirrors a WeatherSettingsViewModel into fixed views: property
 * rows, switches and one button, each found by an integer position mapped to a view id.
 * onCreateContent subscribes one listener per kind of item, and onBeforeDestroy removes them; each
 * listener forwards its event to an update method that repaints the matching view. Row taps and
 * switch presses go back to the model. The model may answer by starting a sub-screen for a result,
 * or by asking for a Yes/No confirmation whose answer is passed back to it. Results from
 * sub-screens go to the model, or wait until it exists.
 */
package yo.ui.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.ui.WindowHelper
import yo.core.location.LocationInfo
import yo.lib.mp.model.YoModel
import yo.ui.UiLayoutIds
import yo.ui.UiStringIds
import yo.ui.YoActivity
import yo.ui.view.PropertyView
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.ConfigurableViewModel
import yo.viewmodel.Flag
import yo.viewmodel.PageState
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity
import yo.weather.ui.mp.LocationLabelFormatter
import yo.weather.ui.mp.viewmodel.PropertyViewState
import yo.weather.ui.mp.viewmodel.WeatherSettingsViewModel

class WeatherSettingsActivity: YoActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherSettingsViewModel
    /**
     * Set at the start of onCreateContent; until then a result that arrives is held in
     * pendingRequestCode.
     */
    private var isReady = false
    /**
     * -1 means no result is waiting.
     */
    private var pendingRequestCode: Int = -1
    /**
     * One instance serves the current, forecast and location rows, because each event carries its
     * own position.
     */
    private val propertyListener = PropertyListener()
    private val switchListener = SwitchListener()
    private val navigationListener = NavigationListener()
    private val buttonListener = ButtonListener()

    override fun onCreateContent(savedInstanceState: Bundle?) {
        this.isReady = true
        setContentView(UiStringIds.cancelString)
        val toolbar = findViewById<Toolbar>(UiLayoutIds.panelLayout)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        setTitle(LocalizedStrings.translate("Weather"))
        // ViewModelProvider returns the same model across configuration changes, so the new
        // listeners attach to state that already exists.
        val viewModel = ViewModelProvider(this).get(WeatherSettingsViewModel::class.java)
        this.viewModel = viewModel
        viewModel.currentItem.addListener(propertyListener)
        viewModel.forecastItem.addListener(propertyListener)
        viewModel.actionsEvent.addListener(navigationListener)
        viewModel.fixItem.addListener(buttonListener)
        viewModel.waterItem.addListener(switchListener)
        viewModel.uvItem.addListener(switchListener)
        viewModel.rainItem.addListener(switchListener)
        viewModel.locationItem.addListener(propertyListener)
        // Parameter confirmations use showDialogWithCancel and the parameter callbacks; provider
        // confirmations use showConfirmDialog and the provider callbacks.
        viewModel.onParameterConfirm = { data -> handleDialogStateWithCancel(this, data) }
        viewModel.onProviderConfirm = { data -> handleDialogState(this, data) }
        // Called after every listener is attached, so events raised during setup reach the views.
        viewModel.onViewCreated()
        val pendingRequestCode = this.pendingRequestCode
        // A result that came in before the model was set is handed over now.
        if (pendingRequestCode != -1) {
            selectPendingResult(pendingRequestCode)
        }
        WindowHelper.installInsetsListener(findViewById<View>(android.R.id.content))
    }

    override fun onBeforeDestroy() {
        viewModel.currentItem.removeListener(propertyListener)
        viewModel.forecastItem.removeListener(propertyListener)
        viewModel.locationItem.removeListener(propertyListener)
        viewModel.waterItem.removeListener(switchListener)
        viewModel.uvItem.removeListener(switchListener)
        viewModel.rainItem.removeListener(switchListener)
        viewModel.actionsEvent.removeListener(navigationListener)
        viewModel.fixItem.removeListener(buttonListener)
        // Listeners are removed before the model is told the view is gone, so no later event can
        // reach a view being torn down.
        viewModel.onViewDestroyed()
        super.onBeforeDestroy()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private inner class PropertyListener: ObjectEventListener<PropertyViewState> {
        fun handleValue(value: PropertyViewState) {
          dispatchProperty(this@WeatherSettingsActivity, value)
        }

        override fun onEvent(event: PropertyViewState) {
            handleValue(event)
        }
    }

    private inner class SwitchListener: ObjectEventListener<ConfigurableViewModel> {
        fun handleValue(value: ConfigurableViewModel) {
            dispatchSwitch(this@WeatherSettingsActivity, value)
        }

        override fun onEvent(event: ConfigurableViewModel) {
            handleValue(event)
        }
    }

    private inner class NavigationListener: ObjectEventListener<Any?> {
        fun handleValue(value: PageState) {
            dispatchNavigation(this@WeatherSettingsActivity, value)
        }

        override fun onEvent(event: Any?) {
            // The event arrives untyped and is cast to PageState, so any other payload throws
            // ClassCastException.
            handleValue(event as PageState)
        }
    }

    private inner class ButtonListener: ObjectEventListener<Flag> {
        fun handleValue(value: Flag) {
            dispatchButton(this@WeatherSettingsActivity, value)
        }

        override fun onEvent(event: Flag) {
            handleValue(event)
        }
    }

    companion object {
        private fun dispatchNavigation(hostActivity: WeatherSettingsActivity, pageState: PageState) {
             hostActivity.startTargetActivity(pageState)
        }
        private fun dispatchSwitch(hostActivity: WeatherSettingsActivity, viewModel: ConfigurableViewModel) {
             hostActivity.updateSwitch(viewModel)
        }
        private fun dispatchProperty(hostActivity: WeatherSettingsActivity, viewModel: PropertyViewState) {
              hostActivity.updateProperty(viewModel)
        }
        private fun dispatchButton(hostActivity: WeatherSettingsActivity, viewModel: Flag) {
            hostActivity.updateButton(viewModel)
        }
        private fun handleDialogStateWithCancel(hostActivity: WeatherSettingsActivity, dialogState: ActionItemViewModel) {
            hostActivity.showDialogWithCancel(dialogState.title)
        }

        private fun handleDialogState(hostActivity: WeatherSettingsActivity, dialogState: ActionItemViewModel) {
            hostActivity.showConfirmDialog(dialogState.title)
        }
        private fun onProviderConfirm(hostActivity: WeatherSettingsActivity, dialog: DialogInterface, which: Int) {
            hostActivity.viewModel.onProviderConfirmed()
        }

        private fun onProviderCancel(hostActivity: WeatherSettingsActivity, dialog: DialogInterface, which: Int) {
            hostActivity.viewModel.onProviderConfirmCancel()
        }

        private fun onProviderDialogCancel(hostActivity: WeatherSettingsActivity, dialog: DialogInterface) {
            hostActivity.viewModel.onProviderConfirmCancel()
        }

        private fun onParameterConfirm(hostActivity: WeatherSettingsActivity, dialog: DialogInterface, which: Int) {
            hostActivity.viewModel.onParameterConfirmed()
        }

        private fun onParameterCancel(hostActivity: WeatherSettingsActivity, dialog: DialogInterface, which: Int) {
            hostActivity.viewModel.onParameterConfirmCancel()
        }

        private fun onParameterConfirmDialogCancel(hostActivity: WeatherSettingsActivity, dialog: DialogInterface) {
             hostActivity.viewModel.onParameterConfirmCancel()
         }
    }

    private fun showDialogWithCancel(text: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(text)
         // Yes, No, and dismissal without a choice all report to the model; dismissing by Back or
         // an outside tap counts the same as No.
         builder.setPositiveButton(LocalizedStrings.translate("Yes")) { dialog, which -> onParameterConfirm(this, dialog, which) }
        builder.setNegativeButton(LocalizedStrings.translate("No")) { dialog, which -> onParameterCancel(this, dialog, which) }
        val dialog = builder.create()
         dialog.setOnCancelListener { onParameterConfirmDialogCancel(this, it) }
         dialog.show()
    }
    private fun showConfirmDialog(text: String) {
         val builder = AlertDialog.Builder(this)
         builder.setMessage(text)
         builder.setPositiveButton(LocalizedStrings.translate("Yes")) { dialog, which -> onProviderConfirm(this, dialog, which) }
         builder.setNegativeButton(LocalizedStrings.translate("No")) { dialog, which -> onProviderCancel(this, dialog, which) }
         // As with the parameter dialog, dismissal without a choice is reported as a cancel.
         builder.setOnCancelListener { onProviderDialogCancel(this, it) }
         builder.create().show()
     }
     private fun updateButton(viewModel: Flag) {
        val buttonView = findViewById<Button>(UiLayoutIds.rowLayout)
         buttonView.text = viewModel.text
         buttonView.isEnabled = viewModel.enabled
         buttonView.setVisibleOrGone(viewModel.visible)
         // The listener is reset on every update; a tap finishes the screen with result code 1.
         buttonView.setOnClickListener(this::onButtonClick)
     }

    private fun onButtonClick(view: View) {
        this.finishWithResult()
    }

    private fun finishWithResult() {
        setResult(1)
        this.finish()
    }
    private fun updateProperty(viewModel: PropertyViewState) {
        log("WeatherSettingsActivity", "updateProperty: ${viewModel.position}")
        val propertyView = findViewById<PropertyView>(resolveViewId(viewModel.position))
        propertyView.setTitle(viewModel.title)
        propertyView.setSummary(buildSummary(viewModel))
        // The three-line cap is applied after the summary text is set.
        propertyView.getSummary().setMaxLines(3)
        propertyView.setVisibleOrGone(viewModel.visible)
        // The click sends the row's position to the model, not the resolved view id.
        propertyView.setOnClickListener {
            viewModel.position.let { viewId ->
                this@WeatherSettingsActivity.viewModel.onPropertyClick(viewId)
            }
        }
    }

    private fun buildSummary(viewModel: PropertyViewState): CharSequence? {
        val location = this.viewModel.location


        // Position 5 builds its text from the model's location. Position 0 shows the city name
        // when the location has city info and falls back to the item's summary otherwise. All
        // other positions use the summary as given.
        return when (viewModel.position) {
            5 -> LocationLabelFormatter(location).buildSummary()
            0 ->
                if (this.viewModel.location.getInfo() == null) {
                        viewModel.summary
                    }
                    else {
                        checkNotNull(this.viewModel.location.getInfo()).getFormattedName()
                    }
            else -> viewModel.summary
        }
    }

       private fun updateSwitch(viewModel: ConfigurableViewModel) {
                val switchButton = findViewById<yo.ui.view.YoSwitch>(resolveViewId(viewModel.priority))
                // The change listener is removed before isChecked is set, so the programmatic
                // state change does not call back into the model; it is reattached at the end.
                switchButton.setOnCheckedChangeListener(null)
                switchButton.setText(viewModel.text)
                switchButton.isEnabled = viewModel.enabled
                switchButton.setOnCheckedChangeListener(null)
                switchButton.isChecked = viewModel.getFlag()
                switchButton.setOnCheckedChangeListener { button, isChecked -> onSwitchChecked(this, viewModel, button, isChecked) }
        }

    private fun onSwitchChecked(hostActivity: WeatherSettingsActivity, viewModel: ConfigurableViewModel, button: CompoundButton, isChecked: Boolean) {
        // Only changes made by the user's press reach the model; state changes not caused by a
        // press are ignored.
        if (!button.isPressed) return
        hostActivity.viewModel.onSwitchChanged(isChecked, viewModel)
    }

    // Maps a settings item position to its view id
    private fun resolveViewId(id: Int) =
        when (id) {
            // Only positions 0 to 5 are valid; any other throws, so the model and this layout must
            // agree on the numbering.
            0 -> UiLayoutIds.listItemLayout
            1 -> UiLayoutIds.captionText
            2 -> UiLayoutIds.subtitleText
            3 -> UiLayoutIds.emptyLayout
            4 -> UiLayoutIds.titleText
            5 -> UiLayoutIds.dialogLayout
            else -> throw IllegalArgumentException("Unknown id $id")
        }


        private fun startTargetActivity(pageState: PageState) {
            val targetActivity = when(pageState.position) {
                1 -> CurrentWeatherSettingsActivity::class.java
                2 -> ForecastWeatherSettingsActivity::class.java
                3 -> LocationWeatherSettingsActivity::class.java
                else -> {
                    throw IllegalStateException("Unexpected state")
                }
            }
            // The position doubles as the request code, so onActivityResult passes the same number
            // back to the model.
            startActivityForResult(Intent(this, targetActivity), pageState.position)
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive while the activity is finishing or destroyed are dropped.
        if (!this.isResultAllowed()) {
            return
        }
        // Before the content exists the model is not set yet, so the code is kept for
        // onCreateContent; only the latest one is kept.
        if (!this.isReady) {
            this.pendingRequestCode = requestCode
        } else {
            selectPendingResult(requestCode)
        }
    }

    private fun selectPendingResult(requestCode: Int) {
         viewModel.onActivityResult(requestCode)
    }

    /**
     * A result is taken while the screen lives; one that arrives as it is finishing or destroyed
     * has no rows left to refresh.
     */
    private fun isResultAllowed(): Boolean = !isFinishing && !isDestroyed
}

/**
 * The city whose name the current-weather row shows for a district; null for a location that is
 * no district.
 */
private fun LocationInfo.getInfo(): LocationInfo? = cityInfo
