/*
 * Hosts the TV landscape organizer and closes with the organizer's result. createFragment builds
 * the content fragment from the intent extras. Once that fragment attaches, observeResult hooks
 * the shared view model's onResult to finishWithResult, which packs the result into an intent and
 * finishes. When the container already holds a fragment in onCreateContent, the hook is set there
 * right away.
 */
package yo.tv.landscapes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import rs.core.event.EventListeners
import rs.lib.AppLog
import yo.app.R
import yo.host.HostApp
import yo.host.ui.landscape.ViewModelFactory
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.landcape.ui.mp.organizer.viewmodel.android.OrganizerIntentHelper
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.ui.BaseYoActivity

class TvLandscapeOrganizerActivity : BaseYoActivity(HostApp.readinessProvider, R.id.fragment_container) {

    private fun onFragmentCreated(fragment: Fragment) {
        observeResult()
    }

    private fun observeResult() {
        val viewModel = ViewModelProvider(this, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        // Fetched with this activity as owner, the same scope LandscapeBrowseFragment uses, so
        // both talk to one view model.
        viewModel.onResult = { finishWithResult(it) }
    }

    private fun finishWithResult(result: LandscapeOrganizerResult) {
        val data = Intent()
        OrganizerIntentHelper.putResultExtras(result, data)
        // RESULT_OK is set for every result, and the outcome is carried only in the extras.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    @Override
    override fun onCreateContent(bundle: Bundle?) {
        setContentView(R.layout.tv_landscape_organizer_activity)
        AppLog.logFormattedTagged("TvLandscapeOrganizerActivity", "doCreate: %s", intent)
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) != null) {
            observeResult()
        }
    }

    @Override
    override fun createFragment(bundle: Bundle?): LandscapeOrganizerFragment2 {
        val fragment = LandscapeOrganizerFragment2()
        fragment.setArguments(getIntent().getExtras())
        fragment.onAttachSignal.addListener(EventListeners.create(::onFragmentCreated))
        return fragment
    }

}
