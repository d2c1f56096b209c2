/*
 * An AdNetwork base whose subclasses each build an Android View for their ad.
 */
package rs.lib.ad

import android.view.View
import rs.lib.mp.ad.AdNetwork

abstract class NetworkAdBase(networkId: String) : AdNetwork(networkId) {
    abstract fun createView(): View
}
