/*
 * Builds LandscapeCardViewModel for an author landscape at a file URI and reads its options menu.
 * setUp registers London as the home and selected location and puts a LandscapeInfo with a named
 * manifest into the shared collection. tearDown removes both, so later tests start without them.
 * The test captures onFinish results and delete confirmations, then calls onMenuAction with item
 * ids.
 */
package yo.landcape.ui.mp.card

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.util.ParamsBundle
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.ActivityResultData

/**
 * The card's options menu as the card fragment builds it from the view model: an own (author)
 * landscape offers its edit actions and delete in the overflow, and each item reaches the model's
 * action (edit closes the card with code 18, delete asks for confirmation).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeCardMenuTest {
    private val landscapeId = "file:///sdcard/landscapes/lake"

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // Code that reaches the location manager through AppBuild now sees the same manager that
        // gets the home location below.
        AppBuild.locationManager = YoModel.locationManager
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
        YoModel.locationManager.homeLocationId = "2643743"
        YoModel.locationManager.selectLocation("2643743", true)
        // The manifest gives the landscape the name "Lake". tearDown removes this entry from the
        // shared collection again.
        LandscapeInfoCollection.put(LandscapeInfo(landscapeId).also { it.setManifest(LandscapeManifest.parse("""{"name":"Lake"}""")) })
    }

    @After
    fun tearDown() {
        LandscapeInfoCollection.remove(landscapeId)
        YoModel.locationManager.homeLocationId = null
        LocationInfos.reset()
    }

    @Test
    fun anOwnLandscapesMenuItemsReachTheirActions() {
        val vm = LandscapeCardViewModel()
        val finished = mutableListOf<ActivityResultData>()
        val confirmations = mutableListOf<ActionItemViewModel>()
        vm.onFinish = { finished.add(it) }
        vm.deleteConfirmEvent.add { confirmations.add(it) }
        // The params hold the item as JSON under "item" and the location id under "locationId".
        vm.onViewCreated(ParamsBundle().apply {
            putString("item", LandscapeItem("author", landscapeId).toJson())
            putString("locationId", "gn:2643743")
        })
        // Idling the main looper runs whatever onViewCreated posted, so menuState holds a value
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        val items = checkNotNull(vm.menuState.value).items.get()
        // Ids and titles are compared as ordered lists, so a reordered menu fails. With none shown
        // as an action, every item sits in the overflow.
        assertEquals(listOf(1, 65536, 1048576, 268435456, 4096), items.map { it.id })
        assertEquals(listOf("Properties", "Edit", "Sky", "Sky edge", "Delete"), items.map { it.title })
        assertTrue(items.none { it.isShownAsAction })

        // 65536 is the id listed with the title Edit. It finishes the card with result code 18,
        // and exactly one result is expected.
        vm.onMenuAction(65536)
        assertEquals(18, finished.single().code)

        // 4096 is the id listed as Delete. It sends one enabled confirmation item whose title
        // starts with "Delete landscape".
        vm.onMenuAction(4096)
        assertTrue(confirmations.single().enabled)
        assertTrue(checkNotNull(confirmations.single().title).startsWith("Delete landscape"))
    }
}
