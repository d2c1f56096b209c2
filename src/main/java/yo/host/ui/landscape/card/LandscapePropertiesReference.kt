package yo.host.ui.landscape.card

import yo.landcape.ui.mp.organizer.viewmodel.LandscapeViewItem

/** Forwards to [LandscapeCardFragment.updateLandscapePropertiesSection]. */
internal class LandscapePropertiesReference(private val receiver: LandscapeCardFragment) : (LandscapeViewItem?) -> Unit {
    /**
     * A null item is forwarded too, so the receiver must handle an absent landscape.
     */
    override fun invoke(item: LandscapeViewItem?) {
        onLandscapeItem(item)
    }

    fun onLandscapeItem(item: LandscapeViewItem?) {
        receiver.updateLandscapePropertiesSection(item)
    }
}
