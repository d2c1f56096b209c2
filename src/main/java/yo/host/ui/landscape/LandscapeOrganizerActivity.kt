/*
 * Hosts the landscape organizer fragment and turns the organizer view model's result into an
 * activity result that finishes the screen. A newly created fragment receives the launching
 * intent's extras as arguments and binds the view model when its attach signal fires. Binding
 * scopes the view model to the fragment and sets onResult. onResult then packs the result into an
 * Intent, maps the code and calls finish.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import rs.core.event.ObjectEventListener
import yo.app.R
import yo.host.HostApp
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.landcape.ui.mp.organizer.viewmodel.android.OrganizerIntentHelper
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.ui.YoActivity

class LandscapeOrganizerActivity : YoActivity(HostApp.readinessProvider, R.id.fragment_placeholder) {
    private lateinit var viewModel: LandscapeOrganizerViewModel

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        // A fragment already held by the fragment manager after recreation is bound here, so
        // onResult again points at this activity instance.
        val current: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        if (current != null) {
            bindViewModel(current)
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment {
        val f = LandscapeOrganizerFragment()
        f.setArguments(intent.extras)
        f.onAttachSignal.add(object : ObjectEventListener<Fragment> {
            override fun onEvent(e: Fragment) {
                attachFragment(this@LandscapeOrganizerActivity, e)
            }
        })
        return f
    }

    private fun bindViewModel(fragment: Fragment) {
        // The view model store belongs to the fragment, so the same instance outlives activity
        // recreation, and each bind replaces onResult with a handler for the current activity.
        viewModel = ViewModelProvider(
            fragment,
            ViewModelFactory.getInstance()
        )[LandscapeOrganizerViewModel::class.java]
        viewModel.onResult = { handleResult(this, it) }
    }

    private fun finishWithResult(result: LandscapeOrganizerResult) {
        val data = Intent()
        OrganizerIntentHelper.putResultExtras(result, data)
        // For example, organizer code 11 becomes RESULT_CANCELED, which is 0, while a code such as
        // 7 is returned as 7.
        val resultCode = toActivityResultCode(result)
        setResultAndFinish(resultCode, data)
    }

    protected fun setResultAndFinish(resultCode: Int, data: Intent) {
        setResult(resultCode, data)
        finish()
    }

    // Organizer codes 10 and 11 map to OK and CANCELED, anything else passes through
    private fun toActivityResultCode(result: LandscapeOrganizerResult): Int = when (result.resultCode) {
        10 -> Activity.RESULT_OK
        11 -> Activity.RESULT_CANCELED
        else -> result.resultCode
    }

    companion object {
        /**
         * Called from the attach listener registered in createFragment, with the fragment that
         * just attached.
         */
        internal fun attachFragment(activity: LandscapeOrganizerActivity, fragment: Fragment) {
            activity.bindViewModel(fragment)
        }

        private fun handleResult(activity: LandscapeOrganizerActivity, result: LandscapeOrganizerResult) {
            activity.finishWithResult(result)
        }
    }
}
