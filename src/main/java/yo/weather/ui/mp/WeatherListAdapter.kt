/*
 * Adapts a list of ListItem rows of several kinds to a RecyclerView, using each item's ItemType
 * ordinal as the view type. onCreateViewHolder inflates a layout per type and wires the holder's
 * clicks to private dispatchers that forward to optional listeners; an unset listener simply drops
 * the click. Provider rows go through selectItem, which clears the first selected item, selects
 * the tapped one and then reports its position to itemClickListener. Header, error and add-station
 * rows are bound by lambdas given to ItemViewHolder.create, while loading rows bind nothing. The
 * items list is public, so changing it directly needs the matching notify call.
 */
package yo.weather.ui.mp

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import rs.lib.android.extensions.view.getLayoutInflater
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.weather.ui.mp.viewmodel.ButtonErrorItem
import yo.weather.ui.mp.viewmodel.HeaderItem
import yo.weather.ui.mp.viewmodel.ItemType
import yo.weather.ui.mp.viewmodel.ListItem

class WeatherListAdapter : RecyclerView.Adapter<ItemViewHolder>() {
    /**
     * Rows in display order. Positions passed to listeners and to notify calls index into this
     * list.
     */
    val items = mutableListOf<ListItem>()
    /**
     * Only selectItem calls this, with the position of a provider row that has just become
     * selected.
     */
    var itemClickListener: ((Int) -> Unit)? = null
    private var stationClickListener: ((Int) -> Unit)? = null
    private var linkClickListener: ((Int) -> Unit)? = null
    /**
     * Receives the header item whose underlined summary was tapped.
     */
    private var itemActionListener: ((ListItem)  -> Unit)? = null
    /**
     * Fired by the error row's button, and it receives no item or position.
     */
    private var actionListener: (() -> Unit)? = null
    /**
     * Called after each bind with the item just bound, for every row type.
     */
    private var boundListener: ((ListItem) -> Unit)? = null


    fun setStationClickListener(listener: ((Int) -> Unit)?) {
        stationClickListener = listener
    }

    fun setBoundListener(listener: ((ListItem) -> Unit)?) {
        boundListener = listener
    }

    fun setLinkClickListener(listener: ((Int) -> Unit)?) {
        linkClickListener = listener
    }

    fun setActionListener(listener: (() -> Unit)?) {
        actionListener = listener
    }

    fun setItemActionListener(listener: ((ListItem) -> Unit)?) {
        itemActionListener = listener
    }

    fun onItemUpdated(item: ListItem) {
        // Matches by identity, so an equal but different instance is not found and nothing is
        // refreshed.
        val position = items.indexOfFirst { it === item }
        if (position == -1) return
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder turns this number back into a layout by comparing it with each
        // ItemType's ordinal.
        return items[position].type.ordinal
    }


    fun addItems(items: List<ListItem>) {
        this.items.addAll(items)
        // Appends rather than replacing, then redraws all rows. Calling it twice with the same
        // list shows every row twice.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = bindItem(holder, position)

    /**
     * Uses the same identity match as onItemUpdated and returns -1 when the item is absent.
     */
    fun indexOfItem(station: ListItem): Int {
        var i = 0
        for (s in items) {
            if (s === station) {
                return i
            }
            i++
        }
        return -1
    }

    fun bindItem(holder: ItemViewHolder, index: Int) {
        val item = items[index]
        holder.bind(index, item)
        // Fires after the holder has been bound, for every position.
        boundListener?.invoke(items[index])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        if (viewType == ItemType.TYPE_PROVIDER.ordinal) {
            val view = parent.getLayoutInflater().inflate(R.layout.weather_list_item_provider, parent, false)
            val holder = ProviderViewHolder(view)
            holder.clickListener = {
                selectItem(it)
            }
            return holder
        }

        if (viewType == ItemType.TYPE_STATION.ordinal) {
            val view = parent.getLayoutInflater().inflate(R.layout.weather_list_item_station, parent, false)
            val holder = AreaItemViewHolder(view)
            holder.clickListener = {
                dispatchStationClick(it)
            }
            return holder
        }

        if (viewType == ItemType.TYPE_LOADING.ordinal) {
            // The loading and error layouts come from yo.os.resources.R rather than this package's
            // R.
            val view = parent.getLayoutInflater().inflate(yo.os.resources.R.layout.list_item_progress_indicator, parent, false)
            return LoadingViewHolder(view)
        }

        if (viewType == ItemType.TYPE_ERROR.ordinal) {
            val view = parent.getLayoutInflater().inflate(yo.os.resources.R.layout.weather_list_item_error, parent, false)
            return createErrorHolder( view)
        }

        if (viewType == ItemType.TYPE_HEADER.ordinal) {
            val view = parent.getLayoutInflater().inflate(R.layout.weather_list_item_header, parent, false)
            // The binder lambda captures this view and the parent, and runs each time the holder
            // binds, receiving the row index and the item.
            return ItemViewHolder.create(view) { i: Int, item: ListItem, sender: View ->
                bindHeaderItem(view, parent, i, item, sender)
            }
        }

        if (viewType == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal) {
            val inflater = parent.getLayoutInflater()
            val view = inflater.inflate(R.layout.weather_list_item_footer, parent, false)
            return createAddStationHolder(view)
        }

        // Any view type not matched above ends here and throws an Error rather than an Exception.
        throw Error("Not implemented")
    }

    private fun createErrorHolder( view: View): ItemViewHolder {
        return ItemViewHolder.create(view) { i: Int, item: ListItem, sender: View ->
            bindErrorItem(view, i, item, sender)
        }
    }

    private fun createAddStationHolder(view: View): ItemViewHolder {
        return ItemViewHolder.create(view) { i: Int, item: ListItem, sender: View ->
            bindAddStationItem(view, i, item, sender)
        }
    }

    private fun bindHeaderItem(view: View, parent: ViewGroup, i: Int, item: ListItem, sender: View) {
        val horizontalPadding = parent.context.resources.getDimensionPixelSize(yo.os.resources.R.dimen.dimen5)
        val verticalPadding = parent.context.resources.getDimensionPixelSize(yo.os.resources.R.dimen.dimen2)
        // Only the first row of the list gets the smaller top padding. For example, a header at
        // index 0 gets dimen2 above it, while one at index 4 gets dimen12.
        val topPadding = if (i == 0) {
            parent.context.resources.getDimensionPixelSize(yo.os.resources.R.dimen.dimen2)
        } else {
            parent.context.resources.getDimensionPixelSize(yo.os.resources.R.dimen.dimen12)
        }
        ViewCompat.setPaddingRelative(view, horizontalPadding, topPadding, horizontalPadding, verticalPadding)
        val setLabel = view.findViewById<TextView>(R.id.sunsetLabel)
        setLabel.typeface = Typeface.DEFAULT_BOLD
        // A header-type row must hold a HeaderItem; anything else throws.
        if (item !is HeaderItem) throw IllegalStateException("Check failed.")
        setLabel.text = item.name
        val itemLabel = view.findViewById<TextView>(R.id.iconLarge)
        // The summary link is hidden for collapsed headers, but its text and click handler are
        // still set.
        itemLabel.setVisibleOrGone(item.expanded)
        val summary = SpannableString(item.summary)
        // Underlines the full text so the summary reads as a link. An empty summary gets an empty
        // span.
        summary.setSpan(UnderlineSpan(), 0, summary.length, 0)
        itemLabel.text = summary
        itemLabel.setOnClickListener { dispatchItemClick(item) }
        // Add chevron-down icon on the start side if item is expanded.
        if (item.expanded) {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                itemLabel,
                ContextCompat.getDrawable(view.context, yo.os.resources.R.drawable.ic_chevron_small_down),
                null,
                null,
                null
            )
            itemLabel.compoundDrawablePadding = view.context.resources.getDimensionPixelSize(yo.os.resources.R.dimen.dimen2)
            TextViewCompat.setCompoundDrawableTintList(
                itemLabel, ColorStateList.valueOf(ContextCompat.getColor(view.context, yo.os.resources.R.color.text2)))
        }
    }

    private fun dispatchItemClick(item: ListItem) {
        itemActionListener?.invoke(item)
    }

    private fun bindErrorItem(view: View, i: Int, item: ListItem, sender: View) {
        // An error-type row must hold a ButtonErrorItem; anything else throws.
        if (item !is ButtonErrorItem) throw IllegalArgumentException("Failed requirement.")
        val actionButton = view.findViewById<Button>(R.id.iconLarge)
        // The button ignores which row it sits on and just fires actionListener.
        actionButton.setOnClickListener { runActionClick() }
        actionButton.text = item.buttonText
        val title = view.findViewById<TextView>(yo.os.resources.R.id.layout18)
        title.text = item.name
    }

    private fun runActionClick () {
        actionListener?.invoke()
    }

    private fun dispatchStationClick(pos: Int) {
        stationClickListener?.invoke(pos)
    }

    private fun bindAddStationItem(view: View, index: Int, item: ListItem, sender: View) {
        val linkView = view.findViewById<TextView>(R.id.textMedium)
        val text = SpannableString(item.name)
        text.setSpan(UnderlineSpan(), 0, text.length, 0)
        linkView.text = text
        // Passes the index this row had when it was bound.
        linkView.setOnClickListener { dispatchLinkClick(index) }
    }

    private fun dispatchLinkClick(pos: Int) {
        linkClickListener?.invoke(pos)
    }

    /**
     * For example, with item 2 selected, tapping row 5 clears item 2 and refreshes it, selects
     * item 5 and refreshes it, then reports 5. Tapping an already selected row changes nothing,
     * and no listener is called.
     */
    private fun selectItem(pos: Int) {
        val item = items[pos]
        // ignore selection if item is already selected
        if (item.isSelected) {
            return
        }
        // find previously selected item and de-select it
        var selectedPos = -1
        // The search stops at the first selected item, so only that one is cleared.
        for ((i, x) in items.withIndex()) {
            if (x.isSelected) {
                selectedPos = i
                break
            }
        }
        if (selectedPos != -1) {
            val selectedItem = items[selectedPos]
            selectedItem.isSelected = false
            notifyItemChanged(selectedPos)
        }
        // select new item
        item.isSelected = true
        notifyItemChanged(pos)
        if (pos >= 0) {
            itemClickListener?.invoke(pos)
        }
    }

    /**
     * Loading rows show a fixed progress layout, so binding changes nothing.
     */
    class LoadingViewHolder (view: View) : ItemViewHolder (view) {
        override fun bind(index: Int, item: ListItem) {
        }
    }

}
