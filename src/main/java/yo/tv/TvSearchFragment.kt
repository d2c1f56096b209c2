/*
 * Searches for places for a TV location picker. Each change or submit of the query calls search,
 * which cancels any running SearchTask. It then starts a new task on the app's task scope that
 * reads the suggestion content provider into a list. When a task finishes and is still the current
 * one and not cancelled, its results replace the single row the leanback search screen shows.
 * Clicking a result sets it as the activity's OK result and finishes the activity. onDestroy
 * cancels the task still running.
 */
package yo.tv

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import rs.core.App
import rs.core.locale.LocalizedStrings
import rs.core.task.CoroutineTask
import rs.core.task.TaskEvent

/**
 * Location search on TV. Each query goes to the TV suggestion provider (the location server) off
 * the main thread; the places found show as one row, and the chosen one goes back to the caller as
 * extraLocationId and extraName.
 */
class TvSearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {
    /** A place the server found: its id and its name. */
    class SearchResult(val locationId: String, val name: String, val description: String)

    /**
     * Holds at most one ListRow, because showResults clears it before adding.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * The task whose results may still be shown; null when none is pending.
     */
    private var searchTask: SearchTask? = null

    private inner class SearchTask(private val query: String) : CoroutineTask(App.taskScope()) {
        val results = ArrayList<SearchResult>()

        // Taken on the main thread: the fragment may be gone by the time the query runs.
        private val resolver = requireContext().contentResolver

        override fun doRun() {
            val uri = Uri.parse("content://$SUGGESTION_AUTHORITY/${SearchManager.SUGGEST_URI_PATH_QUERY}/" + Uri.encode(query))
            // A null cursor leaves the results empty, so the finish handler clears the row.
            val cursor = resolver.query(uri, null, null, null, null) ?: return
            cursor.use {
                while (it.moveToNext()) {
                    // Columns are read by position: 0 is the id, 1 the name and 2 the description,
                    // and a null description becomes empty.
                    results.add(SearchResult(it.getString(0), it.getString(1), it.getString(2) ?: ""))
                }
            }
        }
    }

    private class ResultPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val view = LocationSearchResultTextView(parent.context, null)
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.setOnFocusChangeListener { v, hasFocus -> v.isSelected = hasFocus }
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            val result = item as SearchResult
            val view = viewHolder.view as LocationSearchResultTextView
            // An empty description shows the name alone; otherwise name "Paris" with description
            // "France" reads "Paris, France".
            view.text = if (result.description.isEmpty()) result.name else result.name + ", " + result.description
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        // Clicks on items that are not a SearchResult are ignored.
        setOnItemViewClickedListener(OnItemViewClickedListener { _, item, _, _ ->
            if (item is SearchResult) onResultClick(item)
        })
    }

    override fun onDestroy() {
        searchTask?.cancel()
        searchTask = null
        super.onDestroy()
    }

    override fun getResultsAdapter(): ObjectAdapter = rowsAdapter

    override fun onQueryTextChange(newQuery: String): Boolean {
        search(newQuery)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        search(query)
        return true
    }

    /**
     * True only while a row is shown; a blank query or an empty result leaves none.
     */
    fun hasSearchResults(): Boolean = rowsAdapter.size() != 0

    fun moveFocusToResults() {
        rowsSupportFragment?.view?.requestFocus()
    }

    fun startVoiceSearch() {
        startRecognition()
    }

    // A new query drops the one still running; only the latest fills the row.
    private fun search(query: String) {
        searchTask?.cancel()
        searchTask = null
        // A blank query starts no task and clears the row at once.
        if (query.isBlank()) {
            rowsAdapter.clear()
            return
        }
        val task = SearchTask(query)
        searchTask = task
        // The identity check drops the results of a task that a newer search has replaced, even if
        // its finish event still arrives.
        task.onFinishSignal.once { _: TaskEvent ->
            if (searchTask === task && !task.isCancelled) {
                searchTask = null
                showResults(task.results)
            }
        }
        task.start()
    }

    private fun showResults(results: List<SearchResult>) {
        rowsAdapter.clear()
        // With no results the row is removed rather than shown empty.
        if (results.isEmpty()) return
        val listAdapter = ArrayObjectAdapter(ResultPresenter())
        listAdapter.addAll(0, results)
        rowsAdapter.add(ListRow(HeaderItem(LocalizedStrings.translate("Locations")), listAdapter))
    }

    private fun onResultClick(result: SearchResult) {
        val activity = requireActivity()
        val data = Intent()
        data.putExtra("extraLocationId", result.locationId)
        data.putExtra("extraName", result.name)
        // The caller reads extraLocationId and extraName from this intent once the activity
        // finishes.
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }

    companion object {
        const val SUGGESTION_AUTHORITY = "yo.free.tv.location.suggestion"
    }
}
