/*
 * Shows a row of category actions: a restore button, an add button, an optional divider and an
 * edit button, all inflated into this frame at construction. bind stores the item and callback,
 * decides which buttons show, labels them with translated text and icons, and sends clicks to the
 * callback and to onEditClick. rebuild and relayout discard the inflated children and inflate the
 * layout again, so bind has to run afterwards. hide, clearReferences and detaching from the window
 * drop the callback and the edit handler.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import rs.core.locale.LocalizedStrings
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.landcape.ui.mp.StringIds
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.os.resources.DrawableIds

class CategoryActionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private var categoryIndex = -1
    private lateinit var item: CategoryViewItem
    private var callback: OrganizerControls? = null
    /**
     * These getters look the view up on every access instead of storing it, so after rebuild they
     * return the newly inflated buttons.
     */
    private val add: MaterialButton get() = findViewById(ViewIds.add)
    private val categoryButtonsDivider: View? get() = findViewById(ViewIds.categoryButtonsDivider)
    private val find: MaterialButton get() = findViewById(ViewIds.find)
    val edit: MaterialButton get() = findViewById(ViewIds.edit)
    @JvmField var onEditClick: (() -> Unit)? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the inflated children become children of this frame directly.
        inflater.inflate(StringIds.categoryActions, this, true)
    }

    private fun updateButtons() {
        // Keeps the space of the restore button while the add button is shown
        val rightButtonsVisibility = if (item.showAdd) View.INVISIBLE else View.GONE
        // For example, showRestore false with showAdd true leaves the restore button invisible,
        // and both false make it gone.
        find.visibility = if (item.showRestore) View.VISIBLE else rightButtonsVisibility
        add.setVisibleOrGone(item.showAdd)
    }

    fun bind(categoryIndex: Int, item: CategoryViewItem, callback: OrganizerControls) {
        this.categoryIndex = categoryIndex
        this.item = item
        this.callback = callback

        // The divider is reset on each bind so a reused view loses a divider left from an earlier
        // item. It is shown again below only when add and restore both show.
        categoryButtonsDivider?.visibility = View.GONE

        updateButtons()

        find.setOnClickListener { callback.hide() }
        find.text = LocalizedStrings.translate("Restore") + "..."
        find.icon = ContextCompat.getDrawable(context, DrawableIds.restore)

        add.setOnClickListener { callback.show() }
        add.text = LocalizedStrings.translate("Add") + "..."
        add.icon = ContextCompat.getDrawable(context, yo.landcape.ui.mp.DrawableIds.add)

        if (item.showAdd && item.showRestore) {
            categoryButtonsDivider?.visibility = View.VISIBLE
        }

        // The edit button stays disabled until its owner enables it again.
        edit.setOnClickListener {
            // The button is disabled before the handler runs, so further taps do nothing until
            // something sets isEnabled back to true.
            edit.isEnabled = false
            onEditClick?.invoke()
        }
    }

    fun rebuild() {
        removeAllViews()
        inflateLayout()
    }

    /**
     * After an orientation change; bind must follow.
     */
    fun relayout() {
        rebuild()
    }

    /**
     * The row's actions went away: their listener and callback are dropped.
     */
    fun hide() {
        clearReferences()
    }

    fun clearReferences() {
        onEditClick = null
        this.callback = null
    }

    override fun onDetachedFromWindow() {
        clearReferences()
        super.onDetachedFromWindow()
    }
}
