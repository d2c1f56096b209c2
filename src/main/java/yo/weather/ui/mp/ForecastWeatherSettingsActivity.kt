/*
 * Hosts a settings screen that lists provider choices from ForecastSettingsViewModel and lets the
 * view model drive the title, a yes/no dialog and closing. onCreateContent works in a set order:
 * it gets the view model, attaches its callbacks and the title listener, loads arguments from the
 * intent extras, and only then copies the items into the adapter. A provider row click travels
 * from WeatherListAdapter.selectItem to onItemClick and on to onItemSelected. Back presses, from
 * the system or the toolbar, first go through onApply.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import rs.lib.android.util.BundleUtils
import rs.lib.ui.WindowHelper
import yo.lib.mp.model.YoModel
import yo.ui.YoActivity
import yo.viewmodel.ActionItemViewModel
import yo.weather.ui.mp.viewmodel.ForecastSettingsViewModel
import yo.weather.ui.mp.viewmodel.ProviderItem

class ForecastWeatherSettingsActivity : YoActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: ForecastSettingsViewModel
    private lateinit var recyclerView: RecyclerView
    /**
     * Kept as a field so that the exact instance passed to addListener in onCreateContent can be
     * removed in onBeforeDestroy.
     */
    private val titleListener = { title: String -> applyTitle(title) }

    private fun onNavigationClick (view: View) {
        onBackPressed()
    }

    private fun onShowDialog(state: ActionItemViewModel) {
        showConfirmDialog(state)
    }

    private fun onClose () {
        finish()
    }

    private fun onItemClick(pos: Int) {
        // Only provider rows report clicks here. Positions match
        // viewModel.items because the adapter was filled from that list in the same order.
        val item = viewModel.items[pos]
        viewModel.onItemSelected(item)
    }

    private fun applyTitle(title: String) {
        setTitle(title)
    }

    private fun showConfirmDialog(state: ActionItemViewModel) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(state.title)
        // Yes resets the location and No keeps it. Dismissing the dialog by cancelling calls
        // neither view model method.
        builder.setPositiveButton(LocalizedStrings.translate("Yes")) { dialog, which ->  onConfirmYes(dialog, which)}
        builder.setNegativeButton(LocalizedStrings.translate("No")) { dialog, which ->  onConfirmNo(dialog, which)}
        builder.create().show()
    }

    private fun onConfirmYes(dialog: DialogInterface, which: Int) {
        viewModel.onResetLocation()
    }

    private fun onConfirmNo(dialog: DialogInterface, which: Int) {
        viewModel.onKeepLocation()
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.layout_detail)
        val toolbar = findViewById<Toolbar>(R.id.windLabel)
        setSupportActionBar(toolbar)
        // Routes the up arrow through onBackPressed, so it gets the same onApply check as the
        // system back button.
        toolbar.setNavigationOnClickListener {onNavigationClick(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this).get(ForecastSettingsViewModel::class.java)
        viewModel.onShowDialog = { onShowDialog(it) }
        viewModel.onFinished = { onClose() }
        viewModel.title.addListener(titleListener)
        // With no extras, null is passed to loadArguments. Otherwise the Bundle is turned into a
        // map and wrapped in a ParamsBundle.
        viewModel.loadArguments(intent.extras?.let { ParamsBundle(BundleUtils.toMap(it)) })
        recyclerView = findViewById(R.id.textLarge)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = WeatherListAdapter()
        recyclerView.adapter = adapter
        // The adapter appends these elements to its own list once, so a later change to
        // viewModel.items does not reach the screen.
        adapter.addItems(viewModel.items)
        adapter.itemClickListener = { onItemClick(it) }
        val contentView = findViewById<View>(android.R.id.content)
        WindowHelper.installInsetsListener(contentView)
    }


    override fun onBeforeDestroy() {
        viewModel.title.removeListener(titleListener)
    }

    override fun onBackPressed() {
        // A true result consumes the press and leaves the activity open. Only false falls through
        // to the default back handling.
        if (viewModel.onApply()) {
            return
        }

        super.onBackPressed()
    }
}
