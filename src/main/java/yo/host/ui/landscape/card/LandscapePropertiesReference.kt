/*
 * Turns the fragment's properties-section update into a (LandscapeItem?) -> Unit value, so it can
 * be used wherever such a function is expected. A null item is forwarded as is.
 */
package yo.host.ui.landscape.card

import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

/** Forwards to [LandscapeCardFragment.updateLandscapePropertiesSection]. */
internal class LandscapePropertiesReference(private val receiver: LandscapeCardFragment) : (LandscapeItem?) -> Unit {
    override fun invoke(item: LandscapeItem?) {
        onLandscapeItem(item)
    }

    fun onLandscapeItem(item: LandscapeItem?) {
        receiver.updateLandscapePropertiesSection(item)
    }
}
