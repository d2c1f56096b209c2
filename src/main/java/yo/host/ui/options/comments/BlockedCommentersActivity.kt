/*
 * Lists blocked commenters and lets the user unblock them, backed by BlockedCommentersViewModel.
 * On create, the activity wires up the toolbar and the list, subscribes to whole-screen state and
 * title events, sets a listener for single-row changes, and then calls init with the intent
 * extras. Whole states go through renderState, which toggles the progress, retry and list views
 * and replaces the adapter's data. Row changes go through handleListState. A tap on Unblock passes
 * from the view holder through the adapter's listener to viewModel.unblockAt with the row's
 * adapter position.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.core.locale.LocalizedStrings
import rs.lib.android.extensions.view.getLayoutInflater
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.extensions.view.setVisibleOrInvisible
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.ui.YoActivity
import yo.ui.view.ProgressView
import yo.viewmodel.FlaggedValue
import yo.viewmodel.ViewResult

class BlockedCommentersActivity : YoActivity(YoModel.buildAsyncAccess()) {

    private lateinit var viewModel: BlockedCommentersViewModel

    /**
     * The lambdas are kept as fields so the same instances can be removed in onBeforeDestroy; a
     * new lambda there would not match the ones that were added.
     */
    private val stateObserver = { it: ViewResult? ->
        renderState(it)
    }

    private val titleObserver = { it: String ->
        showTitle(it)
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val recyclerView = getRecyclerView()
        val listManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = listManager
        // The listener is set while the adapter is still empty, before any holder exists, because
        // holders copy it only when they are created.
        recyclerView.adapter = CommenterAdapter(emptyList())
        getCommenterAdapter().setOnUnblockListener(::unblockCommenterAt)

        viewModel = ViewModelProvider(this).get(BlockedCommentersViewModel::class.java)
        viewModel.stateEvent.add(stateObserver)
        viewModel.listener = this::handleListState
        viewModel.titleEvent.add(titleObserver)
        viewModel.init(intent.extras)
    }

    override fun onBeforeDestroy() {
        // The view model can outlive this activity, so the observers are removed to stop it
        // calling into a destroyed screen.
        viewModel.stateEvent.remove(stateObserver)
        viewModel.titleEvent.remove(titleObserver)
        super.onBeforeDestroy()
    }

    private fun getRecyclerView(): RecyclerView = findViewById(R.id.list)

    private fun renderState(state: ViewResult?) {
        val value = checkNotNull(state)
        getProgressView().setVisibleOrGone(value.isLoading)
        getRetryView().setVisibleOrGone(value.isError)
        getRecyclerView().setVisibleOrGone(value.hasData)

        // Visibility above is set from each flag on its own, but only the first true flag is
        // handled here, in the order loading, error, data. For example, if isLoading and hasData
        // are both true, the list is shown but its rows are not refreshed.
        when {
            value.isLoading -> {
                getProgressView().setText(LocalizedStrings.translate("Please wait..."))
            }
            value.isError -> {
                val messageView = getMessageView()
                messageView.text = value.error ?: LocalizedStrings.translate("Error")
                getRetryButton().text = LocalizedStrings.translate("Retry")
                getRetryButton().setOnClickListener(::onRetryClick)
            }
            value.hasData -> {
                // Null data throws. The cast checks only that data is a List, so wrong element
                // types would fail later, when rows are bound.
                @Suppress("UNCHECKED_CAST")
                updateCommenters(checkNotNull(value.data) as List<CommenterItem>)
            }
        }
    }

    private fun getProgressView(): ProgressView = findViewById(R.id.progress)

    private fun getRetryView(): View = findViewById(R.id.retry)

    private fun getMessageView(): TextView = getRetryView().findViewById(R.id.message)

    private fun getRetryButton(): Button = getRetryView().findViewById(R.id.button)

    private fun onRetryClick(view: View) {
        viewModel.reload()
    }

    private fun updateCommenters(it: List<CommenterItem>) {
        getCommenterAdapter().setCommenters(it)
        // The whole list is redrawn, since setCommenters swaps the list without reporting what
        // changed.
        getCommenterAdapter().notifyDataSetChanged()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun getCommenterAdapter(): CommenterAdapter = checkNotNull(getRecyclerView().adapter) as CommenterAdapter

    private fun unblockCommenterAt(index: Int) {
        viewModel.unblockAt(index)
    }

    private fun handleListState(listState: FlaggedValue) {
        // code is the row index. primary is checked first, so if both flags are set the row is
        // only refreshed; if neither is set, nothing happens.
        if (listState.primary) {
            getCommenterAdapter().notifyItemChanged(listState.code)
        }
        else if (listState.secondary) {
            getCommenterAdapter().notifyItemRemoved(listState.code)
        }
    }

    private fun showTitle(it: String) {
        title = it
    }

    private class CommenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var onUnblockClick: ((Int) -> Unit)? = null

        private fun findButton(): Button = itemView.findViewById(R.id.button)

        private fun findTextView(): TextView = itemView.findViewById(R.id.text)

        private fun findProgressView(): View = itemView.findViewById(R.id.progress)

        fun bind(item: CommenterItem) {
            findTextView().text = item.name
            // While an item is selected, its button is hidden but keeps its space, and the
            // progress view is shown.
            findButton().setVisibleOrInvisible(!item.selected)
            findButton().text = LocalizedStrings.translate("Unblock")
            findButton().setOnClickListener(::onUnblockClicked)
            findProgressView().setVisibleOrGone(item.selected)
        }

        fun setOnUnblockListener(listener: ((Int) -> Unit)?) {
            onUnblockClick = listener
        }

        private fun onUnblockClicked(view: View) {
            // A holder whose row was removed or is waiting for layout has no position, so the tap
            // is dropped instead of sending NO_POSITION to the view model.
            if (this.bindingAdapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            onUnblockClick?.invoke(this.bindingAdapterPosition)
        }

    }

    private class CommenterAdapter(commenters: List<CommenterItem>) : RecyclerView.Adapter<CommenterViewHolder>() {

        private var onUnblockClick: ((Int) -> (Unit))? = null
        private var commenters: List<CommenterItem> = commenters

        fun setOnUnblockListener(listener: ((Int) -> Unit)?) {
            onUnblockClick = listener
        }

        fun setCommenters(commenters: List<CommenterItem>) {
            this.commenters = commenters
        }

        override fun getItemCount(): Int = commenters.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val itemView: View = parent.getLayoutInflater().inflate(R.layout.commenter_list_item, parent, false)
            return CommenterViewHolder(itemView).apply {
                // Each holder gets the listener that is current when it is created; changing the
                // listener later does not reach holders that already exist.
                setOnUnblockListener(onUnblockClick)
            }
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, index: Int) {
            holder.bind(commenters[index])
        }
    }
}
