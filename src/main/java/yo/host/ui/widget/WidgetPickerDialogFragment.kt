/*
 * Presents a bottom sheet that lists the widget types offered, each as a WidgetPreviewItem with a
 * preview layout, a localized title, a provider class and a configuration activity class.
 * onCreateDialog makes the sheet open fully expanded, onCreateView inflates the list container,
 * and onViewCreated sets up a vertical RecyclerView with a WidgetPreviewAdapter over
 * getWidgetItems. A tap on a row dismisses the sheet and then passes the item to onItemSelected,
 * which the caller assigns and which is cleared in onDestroy.
 */
package yo.host.ui.widget

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import yo.app.R
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

class WidgetPickerDialogFragment : BottomSheetDialogFragment() {
    @JvmField
    var onItemSelected: ((WidgetPreviewItem) -> Unit)? = null

    /**
     * Both are looked up on every access through requireView, which throws IllegalStateException
     * outside the span from onCreateView to onDestroyView.
     */
    private val recyclerView: RecyclerView get() = requireView().findViewById(R.id.list)
    private val titleView: TextView get() = requireView().findViewById(R.id.title)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog is BottomSheetDialog) {
            // The height cap applies only in release mode; for example, a 2400 px tall display
            // gives a maxHeight of 1200 px.
            if (DeviceInfo.isReleaseMode) {
                dialog.behavior.maxHeight = resources.displayMetrics.heightPixels / 2
            }
            // With skipCollapsed set, the sheet opens expanded and, when dragged down, hides
            // instead of stopping at the peek height.
            dialog.behavior.skipCollapsed = true
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return layoutInflater.inflate(R.layout.widget_preview_list_container, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        onItemSelected = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // The listener must be set before holders are created, because the adapter copies it into
        // each holder at creation.
        recyclerView.adapter = WidgetPreviewAdapter(getWidgetItems()).apply { setOnItemClickListener { onItemClicked(it) } }
        titleView.text = LocalizedStrings.translate("Widgets")
    }

    private fun onItemClicked(item: WidgetPreviewItem) {
        // onItemSelected is still set at this point because it is cleared only in onDestroy.
        dismiss()
        onItemSelected?.invoke(item)
    }

    companion object {
        /**
         * Builds a new list on each call and translates titles at call time; the order of the adds
         * is the display order in the picker.
         */
        fun getWidgetItems(): List<WidgetPreviewItem> {
            return mutableListOf<WidgetPreviewItem>().apply {
                add(WidgetPreviewItem(R.drawable.nano_widget_preview, LocalizedStrings.translate("Small"), NanoWidgetProvider::class.java, NanoWidgetConfigurationActivity::class.java, R.layout.nano_widget_preview))
                add(WidgetPreviewItem(R.drawable.mini_widget_preview, LocalizedStrings.translate("Medium"), MiniWidgetProvider::class.java, MiniWidgetConfigurationActivity::class.java, R.layout.mini_widget_preview))
                add(WidgetPreviewItem(R.drawable.forecast_widget_preview, LocalizedStrings.translate("Forecast"), ForecastWidgetProvider::class.java, ForecastWidgetConfigurationActivity::class.java, R.layout.forecast_widget_preview))
                add(WidgetPreviewItem(R.drawable.inspector_widget_preview, LocalizedStrings.translate("Inspector"), InspectorWidgetProvider::class.java, InspectorWidgetConfigurationActivity::class.java, R.layout.inspector_widget_preview))
                add(WidgetPreviewItem(R.drawable.clock_widget_preview, LocalizedStrings.translate("Clock"), ClockWidgetProvider::class.java, ClockWidgetConfigurationActivity::class.java, R.layout.clock_widget_preview))
                add(WidgetPreviewItem(R.drawable.clock_small_widget_preview, LocalizedStrings.translate("Small clock"), ClockSmallWidgetProvider::class.java, ClockSmallWidgetConfigurationActivity::class.java, R.layout.clock_small_widget_preview))
            }
        }
    }
}
