package yo.app.edit

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import rs.core.locale.LocalizedStrings
import rs.core.mpLog
import rs.core.service.CrashReporter
import yo.app.R
import yo.ui.YoFragment

class SkyCutoutFragment : YoFragment() {
    /**
     * Lazy, so the view model is fetched on first use. It is scoped to this fragment through
     * ViewModelProviders.of(this).
     */
    private val viewModel: SkyCutoutEditViewModel by lazy { createViewModel() }
    private var errorDialog: AlertDialog? = null

    private fun createViewModel(): SkyCutoutEditViewModel {
        return ViewModelProviders.of(this).get(SkyCutoutEditViewModel::class.java)
    }

    /**
     * Shows or hides the error dialog based on incoming view events.
     *
     * @param viewEvent one-off UI event emitted from the view model
     */
    private fun handleViewEvent(viewEvent: SkyCutoutEditViewModel.ViewEvent) {
        mpLog("AuthorLandscape.Wizard", "handleEvent: $viewEvent")

        if (viewEvent is SkyCutoutEditViewModel.ViewEvent.ShowTaskError) {
            // The previous dialog is dismissed and dropped first, so at most one error dialog is
            // referenced at a time.
            errorDialog?.dismiss()
            errorDialog = null

            val dialog = AlertDialog.Builder(requireActivity())
                .setTitle(LocalizedStrings.translate("Error"))
                .setMessage(viewEvent.message)
                .setPositiveButton(LocalizedStrings.translate("Retry"), ::onRetryClicked)
                .setNegativeButton(LocalizedStrings.translate("Cancel"), ::onCancelClicked)
                .create()

            errorDialog = dialog
            dialog.show()

            return
        }

        // A new task has started, so a stale error dialog is closed.
        if (viewEvent is SkyCutoutEditViewModel.ViewEvent.LoadingEvent) {
            errorDialog?.dismiss()
            errorDialog = null
            return
        }
    }

    /**
     * Handles the Retry button click.
     *
     * @param dialog error dialog instance
     * @param button button id clicked
     */
    private fun onRetryClicked(dialog: DialogInterface, button: Int) {
        viewModel.retry()
    }

    /**
     * Handles the Cancel button click.
     *
     * @param dialog error dialog instance
     * @param button button id clicked
     */
    private fun onCancelClicked(dialog: DialogInterface, button: Int) {
        viewModel.goBack()
    }

    /**
     * Renders the [SkyCutoutEditViewModel.ViewState] into the UI.
     * Loads the photo from Uri and updates wait message/progress.
     *
     * @param viewState current UI state snapshot
     */
    private fun renderViewState(viewState: SkyCutoutEditViewModel.ViewState) {
        mpLog("AuthorLandscape.Wizard", "handleViewState: $viewState")

        // Rendering is skipped when the view does not exist yet or has been destroyed.
        val rootView = view ?: return

        rootView.findViewById<View>(R.id.back).setOnClickListener(::onBackClicked)
        rootView.findViewById<TextView>(R.id.wait_message).text = viewState.waitMessage

        val photoImageView = rootView.findViewById<ImageView>(R.id.photo)
        // setImageURI can throw on an unreadable Uri. The exception is reported, and
        // onImageLoadError() completes the step instead of leaving the user stuck.
        try {
            photoImageView.setImageURI(viewState.photoUri)
        }
        catch (e: Exception) {
            CrashReporter.recordException(e)
            viewModel.onImageLoadError()
        }

        rootView.findViewById<TextView>(R.id.disclaimer).text = viewState.disclaimer

        val progressBar = rootView.findViewById<ProgressBar>(R.id.progress)
        progressBar.isIndeterminate = false
        // Matches the 0..100 percent range produced by the view model.
        progressBar.max = 100
        progressBar.progress = viewState.progress
    }

    private fun onBackClicked(v: View) {
        viewModel.goBack()
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.sky_cutout_page_fragment, container, false)
        viewModel.viewEvents.subscribe(::handleViewEvent)
        viewModel.viewState.observe(::renderViewState)
        return rootView
    }

    override fun onDestroyContent() {
        // Cleared before goBack() below, so teardown runs without the onFinish handler.
        viewModel.onFinish = null
        // Leaving the screen before the step finishes is treated as going back.
        if (!viewModel.isFinished) {
            viewModel.goBack()
        }
        viewModel.viewEvents.unsubscribe(::handleViewEvent)
        viewModel.viewState.remove(::renderViewState)
        viewModel.detach()
        super.onDestroyContent()
    }

    override fun onPause() {
        // Paused before super so nothing is dispatched while the fragment is pausing.
        viewModel.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resumed after super so deferred callbacks and finish run only once the fragment is fully
        // resumed.
        viewModel.resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Started after the view exists, so the first state render finds its views.
        viewModel.start()
    }

    override fun isBackHandled(): Boolean {
        // Back is always consumed here and handed to the view model.
        viewModel.goBack()
        return true
    }
}
