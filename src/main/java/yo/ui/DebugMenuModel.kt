package yo.ui

import androidx.lifecycle.ViewModel
import rs.lib.DeviceProfile
import rs.lib.mp.ui.ListMenuItem

/**
 * Entries of the debug menu, each keyed by what DebugMenu does when it is chosen.
 */
class DebugMenuModel : ViewModel() {
    val items = ArrayList<ListMenuItem>()

    /**
     * Fills the list anew, so a second call does not repeat entries.
     */
    fun populateItems() {
        items.clear()
        items.add(ListMenuItem("yoserver URL", serverKey))
        items.add(ListMenuItem("Map server URL", mapServerKey))
        items.add(ListMenuItem("Root domain", rootDomainKey))
        items.add(ListMenuItem("Reset time swipe tutorial", "timeSwipeTutorial"))
        items.add(ListMenuItem("New landscapes guide", "newLandscapesGuide"))
        items.add(ListMenuItem("Clean landscape cache", "cleanLandscapeCache"))
        items.add(ListMenuItem("Rain notification", "rainNotification"))
        items.add(ListMenuItem("Temperature leap notification", "temperatureLeapNotification"))
        items.add(ListMenuItem("Check showcase updates", "checkShowcaseUpdates"))
        items.add(ListMenuItem("Discard Unlimited", "discardUnlimited"))
        // The old organizer opens from the TV screen only.
        if (DeviceProfile.isTelevision) {
            items.add(ListMenuItem("Old landscape organizer", "oldLandscapeOrganizer"))
        }
        items.add(ListMenuItem("Test 2", "test2"))
        items.add(ListMenuItem("GC", "gc"))
        items.add(ListMenuItem("Dump memory", "dumpMemory"))
        items.add(ListMenuItem("Dump device info", "dumpDeviceInfo"))
        items.add(ListMenuItem("Dump sprite tree", "dumpSpriteTree"))
        items.add(ListMenuItem("Dump options", "dumpOptions"))
        items.add(ListMenuItem("Test crash", "testCrash"))
    }

    companion object {
        const val serverKey = "yoserver"
        const val mapServerKey = "mapServer"
        const val rootDomainKey = "rootDomain"
    }
}
