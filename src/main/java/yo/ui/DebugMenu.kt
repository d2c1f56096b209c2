/*
 * Builds the list of debug menu entries, each a title paired with a string id, according to device
 * and build settings. populateItems clears and refills the list on every call. It inserts some
 * entries at fixed positions, so the final order depends on which flags are on. The companion
 * exposes three of the ids so other code can match them.
 */
package yo.ui

import rs.core.CoreConfig
import rs.core.system.DeviceInfo
import rs.lib.mp.ui.ListMenuItem
import rs.lib.mp.ui.UiViewModel
import yo.core.AppBuild
import yo.lib.mp.model.YoModel

class DebugMenu : UiViewModel() {
    val items: MutableList<ListMenuItem> = ArrayList()

    fun populateItems() {
        // Clearing first keeps repeated calls from duplicating entries.
        items.clear()
        items.addAll(listOf(
                ListMenuItem("Test 2", "test2"),
                ListMenuItem("Dump Sprite Tree", "dumpSpriteTree")
        ))
        if (DeviceInfo.isAvailable) {
            items.addAll(listOf(
                    ListMenuItem("Dump Device info", "dumpDeviceInfo"),
                    ListMenuItem("Dump Options", "dumpOptions"),
                    ListMenuItem("Call garbage collector", "gc"),
                    ListMenuItem("Clean landscape cache", "cleanLandscapeCache"),
                    ListMenuItem("Check showcase updates", "checkShowcaseUpdates")
            ))
            // Insertions by index run in order. With both the server and test flags on, the list
            // starts YoServer, Map server, Root domain, Test crash, Test 2. With only test mode
            // on, Root domain and Test crash land after Test 2 and Dump Sprite Tree. Index 2 is
            // always valid because the list already holds at least two entries.
            if (CoreConfig.yoServerEnabled) {
                items.add(0, ListMenuItem("YoServer", serverId))
                items.add(1, ListMenuItem("Map server", mapServerId))
            }
            if (CoreConfig.testMode) {
                items.add(2, ListMenuItem("Root domain", rootDomainId))
                items.add(3, ListMenuItem("Test crash", "testCrash"))
            }
            if (AppBuild.isLicenseTestingAllowed()) {
                if (YoModel.licenseManager.isUnlimited || YoModel.licenseManager.isTrial) {
                    // Added last at index 0, so it goes ahead of every other entry.
                    items.add(0, ListMenuItem("Discard unlimited", "discardUnlimited"))
                }
            }
            if (CoreConfig.testMode) {
                items.add(ListMenuItem("Temperature leap notification", "temperatureLeapNotification"))
                items.add(ListMenuItem("Rain notification", "rainNotification"))
                items.add(ListMenuItem("TimeSwipeTutorial", "timeSwipeTutorial"))
                if (DeviceInfo.isTv()) {
                    items.add(ListMenuItem("Old landscape organizer", "oldLandscapeOrganizer"))
                }
            }
        }
    }

    override fun onDispose() {

    }

    companion object {
        private val rootDomainId = "rootDomain"
        private val serverId = "server"
        private val mapServerId = "mapServer"
        val mapServerKey: String
            get() = mapServerId
        val serverKey: String
            get() = serverId
        val rootDomainKey: String
            get() = rootDomainId

    }
}
