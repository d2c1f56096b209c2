/*
 * Hosts a search fragment in picker mode and returns the chosen location to the caller as a
 * "locationId" extra. The fragment's navigate signal can open the system location settings, and
 * their result is passed back to the fragment. Its selection result saves the location as recent
 * when needed and then finishes the activity. Transitions are turned off on finish and on back.
 */
package yo.location.ui.mp.search

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import rs.lib.android.util.IntentUtil
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.R
import yo.ui.ActivityResultController
import yo.ui.ActivityResultController.ActivityResult
import yo.ui.YoActivity
import yo.viewmodel.PageState

class LocationPickerActivity : YoActivity(YoModel.buildAsyncAccess(), R.id.fragment_container) {
    private lateinit var activityResultController: ActivityResultController

    override fun onCreateContent(bundle: Bundle?) {
        setContentView(R.layout.activity_location_picker)
        activityResultController = ActivityResultController()
    }

    override fun createFragment(bundle: Bundle?): LocationSearchFragment {
        val fragment = LocationSearchFragment.newPickerInstance()
        fragment.viewModel.navigateSignal.add { handleViewState(it) }
        fragment.viewModel.selectionResult.add { handleResult(it) }
        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (activityResultController.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only page position 13 starts the location settings intent, and its result goes to
     * forwardActivityResult.
     */
    private fun startResultActivity(it: PageState) {
        if (it.position == 13) {
            val intent = IntentUtil.createLocationSettingsIntent()
            activityResultController.eventDispatcher.add(::forwardActivityResult)
            activityResultController.startFromActivity(this, intent)
        }
    }

    /**
     * A null or empty id is ignored. A pinned pick is not stored, and an id the manager already
     * has is not added again.
     */
    private fun saveLocation(locationId: String?, isPinned: Boolean) {
        if (locationId.isNullOrEmpty()) return
        if (!isPinned) {
            val manager = YoModel.locationManager
            if (!manager.containsId(locationId)) {
                manager.addRecent(locationId)
                manager.apply()
            }
        }
    }

    override fun handleBackPressed() {
        val fragment = currentFragment as LocationSearchFragment?
        if (fragment == null || !fragment.isBackHandled()) {
            super.onBackPressed()
        }
        overridePendingTransition(0,0)
    }

    private fun handleViewState(it: PageState) {
        startResultActivity(it)
    }

    /**
     * includeNearby sends "#home" instead of the query, so query "x" with includeNearby true
     * yields "#home". An empty query replaces RESULT_OK with RESULT_CANCELED.
     */
    private fun handleResult(it: LocationSearchResult) {
        saveLocation(it.query, it.includeNearby)
        val intent = Intent()
        intent.putExtra("locationId", if (it.includeNearby) "#home" else it.query)
        setResult(RESULT_OK, intent)
        if (TextUtils.isEmpty(it.query)) {
            setResult(RESULT_CANCELED)
        }
        finish()
        overridePendingTransition(0, 0)
    }

    private fun forwardActivityResult(result: ActivityResult) {
        // Passes request code 13, the same value startResultActivity checks.
        val locationSearchFragment = currentFragment as LocationSearchFragment?
        locationSearchFragment?.onActivityResult(13, result.resultCode, result.data)
    }

    companion object
}
