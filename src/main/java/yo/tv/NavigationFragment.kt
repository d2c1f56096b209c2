package yo.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.core.locale.LocalizedStrings
import yo.app.R
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel

/**
 * The TV navigation: the home and the user's locations as a list. Choosing one shows it; the
 * chosen row of a user location gets a menu to move it up or down or delete it.
 */
class NavigationFragment : Fragment() {
    private var initialized = false
    private var open = false
    private var expanded = false
    internal var selectedPosition = 0
    lateinit var listView: RecyclerView
        private set
    private lateinit var menuView: LocationMenuView

    // Names of locations picked in search, shown until their info is loaded.
    internal val pickedNames = HashMap<String, String>()

    internal val locationManager get() = YoModel.locationManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tv_navigation_fragment, container, false) as NavigationView
        view.navigationFragment = this
        listView = view.findViewById(R.id.list)
        listView.layoutManager = LinearLayoutManager(view.context)
        menuView = view.findViewById(R.id.location_menu)
        menuView.upButton.setOnClickListener { moveSelected(-1) }
        menuView.downButton.setOnClickListener { moveSelected(1) }
        menuView.deleteButton.setOnClickListener { deleteSelected() }
        return view
    }

    fun isInitialized(): Boolean = initialized

    fun initialize() {
        initialized = true
        listView.adapter = NavigationAdapter(this)
        refresh()
    }

    fun addLocation(locationId: String, name: String?) {
        if (name != null) pickedNames[locationId] = name
        locationManager.addRecent(locationId)
        locationManager.commit()
    }

    fun refresh() {
        val adapter = listView.adapter as NavigationAdapter? ?: return
        adapter.ids = listOf("#home") + locationManager.getRecents()
        selectedPosition = selectedPosition.coerceIn(0, adapter.ids.size - 1)
        adapter.notifyDataSetChanged()
        updateState()
    }

    fun setOpen(open: Boolean) {
        this.open = open
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        updateState()
    }

    /**
     * The menu shows beside the chosen row while the navigation is open and expanded, and only for
     * a user location; up and down hide at the ends of the list.
     */
    fun updateState() {
        val adapter = listView.adapter as NavigationAdapter?
        val row = listView.findViewHolderForAdapterPosition(selectedPosition)?.itemView
        val show = open && expanded && adapter != null && selectedPosition > 0 && row != null
        menuView.visibility = if (show) View.VISIBLE else View.GONE
        if (!show || adapter == null || row == null) return
        menuView.translationY = (listView.top + row.top + (row.height - menuView.height) / 2).toFloat()
        menuView.upButton.setHidden(selectedPosition <= 1)
        menuView.downButton.setHidden(selectedPosition >= adapter.ids.size - 1)
    }

    /**
     * Right moves on to the screen from the home row (it has no menu) and from the menu itself.
     */
    fun shouldPassFocusRight(): Boolean = selectedPosition == 0 || menuView.hasFocus()

    fun getSelectedItemView(): View? = listView.findViewHolderForAdapterPosition(selectedPosition)?.itemView

    fun onFocusLeave() {
        menuView.visibility = View.GONE
    }

    fun onNavigationTransitionEnd(show: Boolean) {
        if (show) {
            getSelectedItemView()?.requestFocus()
            updateState()
        }
    }

    fun onBack() {
        onFocusLeave()
    }

    private fun moveSelected(step: Int) {
        // Row 0 is the home; the user's locations follow it in their own order.
        val from = selectedPosition - 1
        val to = from + step
        if (from < 0 || to < 0 || to >= locationManager.getRecents().size) return
        locationManager.moveRecent(from, to)
        locationManager.commit()
        selectedPosition = to + 1
        refresh()
        getSelectedItemView()?.requestFocus()
    }

    private fun deleteSelected() {
        val adapter = listView.adapter as NavigationAdapter? ?: return
        if (selectedPosition <= 0) return
        locationManager.removeLocation(adapter.ids[selectedPosition])
        selectedPosition--
        refresh()
        getSelectedItemView()?.requestFocus()
    }

    internal fun onItemClick(position: Int) {
        val adapter = listView.adapter as NavigationAdapter
        locationManager.selectLocation(adapter.ids[position], true)
        // Focus on the screen closes the navigation (TvRootFragment follows focus between docks).
        parentFragment?.view?.findViewById<View>(R.id.tv_content_dock)?.requestFocus()
    }
}

/**
 * Rows of the TV navigation: the home first, then the user's locations.
 */
class NavigationAdapter(private val fragment: NavigationFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val locationManager get() = fragment.locationManager
    var ids: List<String> = emptyList()

    fun findPositionById(locationId: String?): Int {
        if (locationId == null) return -1
        if (locationId == locationManager.resolveId("#home")) return 0
        return ids.indexOf(locationId)
    }

    override fun getItemCount(): Int = ids.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LocationNavigationTextView(parent.context, null)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(R.dimen.navigation_item_height))
        view.gravity = android.view.Gravity.CENTER_VERTICAL
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as LocationNavigationTextView
        val id = ids[position]
        val info = LocationInfos.find(locationManager.resolveId(id))
        view.text = if (position == 0) {
            LocalizedStrings.translate("Home") + (info?.let { " - " + it.getFormattedName() } ?: "")
        } else {
            info?.getFormattedName() ?: fragment.pickedNames[id] ?: id
        }
        view.setOnClickListener { fragment.onItemClick(holder.bindingAdapterPosition) }
        view.setOnFocusChangeListener { v, hasFocus ->
            v.isSelected = hasFocus
            if (hasFocus) {
                fragment.selectedPosition = holder.bindingAdapterPosition
                fragment.updateState()
            }
        }
    }
}
