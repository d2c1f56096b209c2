/*
 * Shows the weather alerts for the area named by the intent's abstractId extra. The view model
 * supplies the title, a subtitle event and an alerts event. onCreateContent subscribes to both
 * before it asks the view model to load, and each result fills the source bar and installs a new
 * adapter. Rows that have details open WeatherAlertActivity with both ids. onBeforeDestroy
 * unsubscribes and sets stopped, so late results are dropped.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.core.android.dpToPx
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.ui.WindowHelper
import yo.core.weather.alert.WeatherAlertSet
import yo.lib.mp.model.YoModel
import yo.ui.YoActivity
import yo.weather.ui.mp.viewmodel.AlertItemViewModel
import yo.weather.ui.mp.viewmodel.AlertsViewModel

class WeatherAlertListActivity : YoActivity(YoModel.buildAsyncAccess()) {
    companion object {
        const val KEY_ABSTRACT_ID = "abstractId"
        const val KEY_ALERT_ID = "alertId"
    }

    private lateinit var viewModel: AlertsViewModel
    /**
     * Set in onBeforeDestroy. The alertsEvent listener is removed there too, and this flag keeps late
     * results from touching views after destroy.
     */
    private var stopped = false

    /**
     * The lambda added to alertsEvent is kept here so that the same object can be removed in
     * onBeforeDestroy; a new lambda would be a different object.
     */
    private var alertsListener: ((WeatherAlertSet?) -> Unit)? = null

    private fun onNavigateUp(view: View) {
        onBackPressed()
    }

    private fun onAlertsLoaded(
        list: RecyclerView,
        abstractId: String,
        alertResponse: WeatherAlertSet?
    ) {
        if (stopped) {
            return
        }
        val source = alertResponse?.provider
        // The source bar is bound even when the response is null, which hides its logo, name and
        // link; in that case the list keeps its old adapter.
        AlertSourceBinder.bind(this, source)
        if (alertResponse == null) {
            return
        }
        // Each result replaces the adapter, so the list shows the latest set rather than merging
        // it with earlier ones.
        list.adapter = AlertAdapter(alertResponse, abstractId)
    }

    private val titleView: TextView
        get() = findViewById(R.id.subtitle)

    private fun onAreaNameChange(text: String?) {
        titleView.setVisibleOrGone(text != null)
        titleView.text = text
    }


    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_alert_list)
        // The cast throws if the intent lacks the abstractId extra, so callers must always supply
        // it.
        val abstractId = intent.getStringExtra(KEY_ABSTRACT_ID) as String
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onNavigateUp(it)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(AlertsViewModel::class.java)
        title = viewModel.title

        val subtitle = titleView
        // Visibility is set here for the current value. Later values from onAreaNameChange update
        // both the text and the visibility.
        subtitle.setVisibleOrGone(viewModel.subtitleEvent.value != null)
        subtitle.text = viewModel.subtitleEvent.value
        viewModel.subtitleEvent.add(::onAreaNameChange)

        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(SpacingItemDecoration(dpToPx(0)))
        val listener: (WeatherAlertSet?) -> Unit = {
            onAlertsLoaded(list, abstractId, it)
        }
        alertsListener = listener
        // The listener is added before loadAlerts, so a result delivered during that call still
        // reaches it.
        viewModel.alertsEvent.add(listener)

        viewModel.loadAlerts(abstractId)

        WindowHelper.installInsetsListener(findViewById<View>(android.R.id.content))
    }

    override fun onBeforeDestroy() {
        stopped = true
        // Both listeners are removed. Alert results after this point are also ignored
        // through stopped.
        viewModel.subtitleEvent.remove(::onAreaNameChange)
        alertsListener?.let { viewModel.alertsEvent.remove(it) }
        alertsListener = null
    }

    class AlertAdapter(private val alertReport: WeatherAlertSet, private val abstractId: String) :
        RecyclerView.Adapter<AlertViewHolder>() {

        override fun getItemCount(): Int {
            // The count comes from alerts while binding reads sortedAlerts by index, so both lists
            // must have the same size.
            return alertReport.alerts.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlertViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_weather_alert, viewGroup, false)
            return AlertViewHolder(view)
        }

        override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
            bindItem(holder, position)
        }

        private fun bindItem(holder: AlertViewHolder, index: Int) {
            val itemView = holder.itemView
            val alert = alertReport.sortedAlerts[index]
            val alertViewModel = AlertItemViewModel(alert)
            val arrow = itemView.findViewById<ImageView>(R.id.arrow_view)
            arrow.setVisibleOrGone(alertViewModel.hasDetails())
            if (alertViewModel.hasDetails()) {
                // The intent carries abstractId and the alert's id under the keys declared in the
                // companion.
                holder.itemView.setOnClickListener {
                    val intent = Intent(it.context, WeatherAlertActivity::class.java)
                    intent.putExtra(KEY_ABSTRACT_ID, abstractId)
                    intent.putExtra(KEY_ALERT_ID, alert.id)
                    holder.itemView.context.startActivity(intent)
                }
            }
            AlertViewBinder.bind(itemView, alertViewModel)
            val summaryView = itemView.findViewById<TextView>(R.id.summary_label)
            val summary = alert.summary
            // A null summary hides the label; otherwise the new text replaces whatever a recycled
            // row showed before.
            summaryView.visibility = if (summary != null) View.VISIBLE else View.GONE
            if (summary != null) {
                summaryView.text = summary
            }
        }
    }

    class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class SpacingItemDecoration(private val verticalSpacing: Int) :
        RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Without an adapter no offsets are set, and outRect keeps what RecyclerView passed
            // in.
            val adapter = parent.adapter ?: return
            // No spacing after the last item
            if (parent.getChildAdapterPosition(view) == adapter.itemCount - 1) {
                return
            }
            // Every other item gets only a bottom gap; with dpToPx(0), as this activity creates
            // it, that gap is zero.
            outRect.top = 0
            outRect.bottom = verticalSpacing
        }
    }
}
