/*
 * Shows a landscape's server statistics (like count, download count) and a like toggle, driven by
 * a view model shared with the parent fragment. bindView stores the root view, registers two
 * callbacks and passes the fragment arguments to the view model. The state callback switches the
 * whole section between a progress look and filled-in counts; the action callback does the same
 * for the like section alone. onDestroyView removes both callbacks before releasing the view
 * model.
 */
package yo.landcape.ui.mp.card.view

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import rs.core.App
import rs.core.log
import rs.core.util.ParamsBundle
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.util.BundleUtils
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.card.ServerInfoViewModel
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.os.resources.LayoutIds
import yo.viewmodel.TaskState

class ServerInfoFragment : Fragment() {

    companion object Factory {
        /**
         * Puts the serialized item under the "item" key; bindView later hands every argument to
         * the view model.
         */
        fun create(item: LandscapeItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val arguments = Bundle()
            arguments.putString("item", item.serialize())
            fragment.setArguments(arguments)
            return fragment
        }
    }
    private val logTag = "ServerInfoFragment"
    private lateinit var viewModel: ServerInfoViewModel
    private lateinit var rootView: ViewGroup

    /**
     * These getters call findViewById on each access and cache nothing, so they only work after
     * bindView has set rootView.
     */
    private val sectionView: View
        get() = rootView.findViewById(ViewIds.serverInfoSection)
    private val downloadsView: TextView
        get() = sectionView.findViewById(ViewIds.downloadsCountText)
    private val contentView : View
        get() = sectionView.findViewById(ViewIds.downloadsProgress)
    private val likeToggle: CompoundButton
        get() = rootView.findViewById(ViewIds.likeToggle)
    private val likesCountView: TextView
        get() = likesSection.findViewById(ViewIds.likesCountText)
    private val likesLabel: View
        get() = likesSection.findViewById(ViewIds.likesProgress)
    private val progressView: View
        get() = likesSection.findViewById(LayoutIds.progress)
    private val likesSection: View
        get() = rootView.findViewById(ViewIds.likesSection)

    private fun setLikeSectionClickable(clickable:Boolean) {
        likesSection.setClickable(clickable)
        likeToggle.setClickable(clickable)
    }

    /**
     * While the task runs, progress views replace the counts. Once it stops, the counts are
     * refilled from the view model.
     */
    private fun applyState(state: TaskState) {
        if (state.isRunning) {
            showServerInfo()
        } else {
            hideServerInfo()
            updateServerInfoSection()
        }
    }

    /**
     * Only the like section changes here. A spinner replaces the toggle, and clicks are blocked
     * until the task stops.
     */
    private fun applyLoadingState(state: TaskState) {
        if (state.isRunning) {
            progressView.setVisibleOrGone(true)
            likeToggle.setVisibleOrGone(false)
            setLikeSectionClickable(false)
        } else {
            progressView.setVisibleOrGone(false)
            likeToggle.setVisibleOrGone(true)
            setLikeSectionClickable(true)
            updateLikesSection()
        }
    }

    private fun onLikeChanged(liked: Boolean) {
        log(logTag, "onLikeChanged: liked=$liked")
        viewModel.sendLikeVote(liked)
    }

    /**
     * Swaps the progress view and the downloads text: exactly one of the two is shown.
     */
    private fun setServerInfoVisible(visible: Boolean) {
        contentView.setVisibleOrGone(visible)
        downloadsView.setVisibleOrGone(!visible)
    }

    private fun hideServerInfo() {
        setLikesSectionVisible(false)
        setServerInfoVisible(false)
        setLikeSectionClickable(true)
    }

    private fun showServerInfo() {
        setLikesSectionVisible(true)
        setServerInfoVisible(true)
        setLikeSectionClickable(false)
    }

    /**
     * Shows the likes progress label or the count, never both.
     */
    private fun setLikesSectionVisible(value: Boolean) {
        likesCountView.setVisibleOrGone(!value)
        likesLabel.setVisibleOrGone(value)
    }

    private fun updateLikesSection() {
        val activity = requireActivity()
        // Throws if the item has no info, so this must only run once info is loaded.
        val landscapeInfo = viewModel.landscapeItem.info ?: throw IllegalStateException("Required value was null.")
        val serverInfo = landscapeInfo.serverInfo

        // The listener is removed before setChecked, so restoring the saved state does not fire
        // onLikeChanged and send a vote.
        likeToggle.setOnCheckedChangeListener(null)
        likeToggle.setChecked(landscapeInfo.isLiked)
        likeToggle.setOnCheckedChangeListener { _, liked -> onLikeChanged(liked) }
        // Tapping anywhere in the section flips the toggle, which then fires the listener and
        // sends the vote.
        likesSection.setOnClickListener { likeToggle.setChecked(!likeToggle.isChecked) }
        // Stays "?" when no server info has arrived yet.
        var likesCountText = "?"
        if (serverInfo != null) {
            likesCountText = App.formatCount(serverInfo.likesCount)
        }
        likesCountView.setText(likesCountText)
        log(logTag, "updateLikesSection: liked=${landscapeInfo.isLiked}, count=$likesCountText")
    }

    private fun updateServerInfoSection() {
        updateLikesSection()

        val landscapeInfo = viewModel.landscapeItem.info ?: throw IllegalStateException("Required value was null.")
        val serverInfo = landscapeInfo.serverInfo

        val sectionView = sectionView

        // The downloads section is shown only when canLike() is true, the same rule bindView uses
        // for the initial state.
        val canGetInfo = viewModel.canLike()
        sectionView.setVisibleOrGone(canGetInfo)

        val downloadsText = serverInfo?.let { App.formatCount(it.downloadsCount) } ?: "?"

        sectionView.findViewById<TextView>(ViewIds.downloadsCountText).text = downloadsText
        log(logTag, "updateServerInfoSection: downloads=$downloadsText")
    }

    fun bindView(view: View) {
        // rootView must be set before the callbacks are registered, because every view getter
        // reads it.
        rootView = view as ViewGroup
        viewModel.setStateCallback { applyState(it) }
        viewModel.setActionCallback { applyLoadingState(it) }
        val arguments = requireArguments()
        val paramsMap = BundleUtils.toMap(arguments)
        viewModel.setArguments(ParamsBundle(paramsMap))
        sectionView.setVisibleOrGone(viewModel.canLike())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fragment = requireParentFragment()
        // The view model is scoped to the parent fragment, so it is shared with that scope.
        // requireParentFragment throws if this fragment is not nested.
        viewModel = ViewModelProviders.of(fragment).get(ServerInfoViewModel::class.java)
    }

    override fun onDestroyView() {
        // Clearing the callbacks stops the view model from updating views that no longer exist.
        viewModel.setStateCallback(null)
        viewModel.setActionCallback(null)
        viewModel.release()
        super.onDestroyView()
    }
}
