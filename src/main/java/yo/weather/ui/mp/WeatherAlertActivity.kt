/*
 * Shows the details of one weather alert, chosen by two required string extras, and fills a card,
 * a headline, an event-type line and a subtitle from AlertDetailsViewModel. onCreateContent sets
 * the title, subscribes to the subtitle and alert events, and only then calls load, so anything
 * load publishes reaches the listeners. Each alert emission rebinds every part of the screen from
 * viewModel.alert. Once onBeforeDestroy runs, the isPaused flag makes late emissions do nothing,
 * and both listeners are removed.
 */
package yo.weather.ui.mp

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.ui.WindowHelper
import yo.core.weather.alert.WeatherAlertSet
import yo.lib.mp.model.YoModel
import yo.ui.YoActivity
import yo.weather.ui.mp.viewmodel.AlertDetailsViewModel
import yo.weather.ui.mp.viewmodel.AlertItemViewModel

class WeatherAlertActivity : YoActivity(YoModel.buildAsyncAccess()) {
    companion object
    private lateinit var viewModel: AlertDetailsViewModel
    /**
     * Set only in onBeforeDestroy. Once it is true, onAlertChanged returns at once for every later
     * emission.
     */
    private var isPaused = false
    /**
     * Stored so that the same instance given to subscribe can later be passed to remove.
     */
    private val alertsListener: (WeatherAlertSet?) -> Unit = { onAlertChanged(it) }

    private fun onNavigateUp(view: View) {
        onBackPressed()
    }

    private fun onAlertChanged(alertSet: WeatherAlertSet?) {
        if (isPaused) {
            return
        }

        // Runs before the alert check, so the source is bound even when there is no alert. The
        // provider passed is null when alertSet is null.
        AlertSourceBinder.bind(this, alertSet?.provider)
        // Reads the alert from the view model rather than from alertSet. When it is null, the
        // views keep whatever they showed before.
        val alert = viewModel.alert ?: return
        val alertViewModel = AlertItemViewModel(alert)

        val summaryView = findViewById<CardView>(R.id.marginLarge)
        showAlertDetails(alertViewModel, summaryView)

        val headlineView = findViewById<TextView>(R.id.dividerColor)
        headlineView.visibility = if (alertViewModel.headline != null) View.VISIBLE else View.GONE
        headlineView.text = alertViewModel.headline ?: ""

        val eventTypesView = findViewById<TextView>(R.id.iconMedium)
        // The types are sorted in natural order before joining, so ["wind", "flood"] shows as
        // "flood, wind". A null list hides the view.
        val eventTypes = alertViewModel.eventTypes?.sorted()
        eventTypesView.setVisibleOrGone(eventTypes != null)
        if (eventTypes != null) {
            eventTypesView.text = eventTypes.joinToString(", ")
        }
    }

    private fun showAlertDetails(viewModel: AlertItemViewModel, view: View) {
        // The only caller has already returned when viewModel.alert was null.
        val alert = this.viewModel.alert ?: throw IllegalStateException("Required value was null.")

        val guidanceView = view.findViewById<TextView>(R.id.textSmall)
        guidanceView.visibility = if (alert.instruction != null) View.VISIBLE else View.GONE
        guidanceView.text = alert.instruction ?: ""
        AlertViewBinder.bind(view, viewModel)

        // The summary line is handled only when there is no description. It then shows the
        // summary, or is hidden if the summary is also null. When a description exists, this view
        // is not touched here.
        if (alert.description == null) {
            val msgView = view.findViewById<TextView>(R.id.footerHeight)
            msgView.visibility = if (alert.summary != null) View.VISIBLE else View.GONE
            if (alert.summary != null) {
                msgView.text = alert.summary
            }
        }
    }

    private fun findTitleView(): TextView = findViewById<View>(R.id.iconSmall) as TextView

    /**
     * The new name is not used. The text is reread from subtitleEvent.value.
     */
    private fun onAreaNameChange(areaName: String?) {
        refreshTitleText()
    }

    private fun refreshTitleText() {
        val subtitle: String? = viewModel.subtitleEvent.value
        findTitleView().setVisibleOrGone(subtitle != null)
        if (subtitle != null) {
            findTitleView().text = subtitle
        }
    }


    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.string_title)
        // Both extras must be present, or !! throws. The "abstractId" extra becomes alertId and
        // "alertId" becomes subId, and both are passed to load in that order.
        val alertId = intent.getStringExtra("abstractId")!!
        val subId = intent.getStringExtra("alertId")!!
        val toolbar = findViewById<Toolbar>(R.id.windLabel)
        setSupportActionBar(toolbar )
        toolbar.setNavigationOnClickListener { onNavigateUp(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(AlertDetailsViewModel::class.java)
        // The title is read once here and is not updated later.
        title = viewModel.title
        // Shows the current subtitle before subscribing. Later changes arrive through
        // onAreaNameChange.
        refreshTitleText()

        viewModel.subtitleEvent.add(::onAreaNameChange)
        viewModel.alertsEvent.subscribe(alertsListener)
        viewModel.load(alertId, subId)

        val contentView = findViewById<View>(android.R.id.content)
        WindowHelper.installInsetsListener(contentView)
    }

    override fun onBeforeDestroy() {
        // Set first so that any alert emission arriving during teardown is ignored.
        isPaused = true
        viewModel.subtitleEvent.remove(::onAreaNameChange)
        viewModel.alertsEvent.remove(alertsListener)
    }

}
