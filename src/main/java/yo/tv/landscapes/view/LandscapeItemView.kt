/*
 * A card for one landscape in a TV Leanback grid, inflated from its layout at construction. Child
 * views are found again through getters on each access rather than being cached. bindItem sets the
 * visibility and text of the title, trial, lock, selected, download and night badges from the
 * item's flags. setActivated then shows the bottom section only for an activated card whose last
 * bound item had a title or download count, so bindItem must run before activation for the flag to
 * be current.
 */
package yo.tv.landscapes.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import rs.core.App
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.app.R
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.tv.landscapes.LandscapeCardItem

class LandscapeItemView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseCardView(context, attrs, defStyleAttr) {
    /**
     * Read by setActivated to decide whether the bottom container may appear.
     */
    var hasBottomSection: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.tv_landscape_organizer_landscape_item, this)
        isFocusableInTouchMode = true
    }

    /**
     * Each getter calls findViewById on every access, so it always reflects the currently inflated
     * hierarchy.
     */
    val image get() = this.findViewById<ImageView>(R.id.image)

    private val bottomContainer get() = this.findViewById<ViewGroup>(R.id.bottom_container)

    private val titleContainer
        get() = bottomContainer.findViewById<LinearLayout>(R.id.title_container)
    private val title get() = titleContainer.findViewById<TextView>(R.id.text)
    private val titleImage get() = titleContainer.findViewById<ImageView>(R.id.image)

    private val lockedContainer get() = this.findViewById<ViewGroup>(R.id.locked_container)
    private val lockedIcon get() = lockedContainer.findViewById<View>(R.id.iv_locked)
    private val selectedIcon get() = lockedContainer.findViewById<View>(R.id.selected)
    private val trialIcon get() = lockedContainer.findViewById<View>(R.id.trial)

    private val downloadsContainer get() = bottomContainer.findViewById<ViewGroup>(R.id.downloads_container)
    private val downloadsCount get() = downloadsContainer.findViewById<TextView>(R.id.text)

    private val nightContainer get() = this.findViewById<ViewGroup>(R.id.night_container)

    fun bindItem(item: LandscapeCardItem) {
        val landscapeItem: LandscapeItem = item.landscapeItem
        val showTitle = landscapeItem.nameVisible
        // Recomputed on every bind from this item's title and download count, so rebinding clears
        // this flag.
        hasBottomSection = showTitle or (landscapeItem.downloads != null)
        if (showTitle) {
            title.text = landscapeItem.title
        }

        // The small image beside the title appears only while a trial is active.
        titleImage.setVisibleOrGone(landscapeItem.trialActive)

        val isSelected = landscapeItem.isSelected

        // The container is shown if any of its three icons might be needed; the individual icons
        // are chosen below.
        lockedContainer.setVisibleOrGone(landscapeItem.locked || landscapeItem.trialActive || isSelected)
        lockedIcon.setVisibleOrGone(landscapeItem.locked)

        selectedIcon.setVisibleOrGone(false)

        trialIcon.setVisibleOrGone(landscapeItem.trialActive)
        // Trial takes precedence over lock: a locked item with an active trial shows only the
        // trial icon.
        if (landscapeItem.trialActive) {
            lockedIcon.setVisibleOrGone(false)
        }

        downloadsContainer.setVisibleOrGone(landscapeItem.downloads != null)
        val downloads = landscapeItem.downloads
        // Title and download count are mutually exclusive: any non-null downloads hides the title,
        // even when nameVisible is true.
        title.setVisibleOrGone(downloads == null)
        if (downloads != null) {
            title.setVisibleOrGone(false)
            downloadsCount.text = App.formatNumber(downloads.toLong())
        }

        nightContainer.setVisibleOrGone(landscapeItem.night)

        // Runs last so selection overrides everything above: a locked, trial, selected item ends
        // up showing only the selected icon.
        if (isSelected) {
            lockedContainer.setVisibleOrGone(true)
            lockedIcon.setVisibleOrGone(false)
            selectedIcon.setVisibleOrGone(true)
            trialIcon.setVisibleOrGone(false)
        }
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        // Inactive cards always hide the bottom section; active ones show it only if the bound
        // item had a title or downloads.
        bottomContainer.setVisibleOrGone(hasBottomSection && activated)
    }
}
