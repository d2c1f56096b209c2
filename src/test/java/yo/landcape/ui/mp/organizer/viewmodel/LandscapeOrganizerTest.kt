/*
 * Drives LandscapeOrganizerViewModel through the callbacks its fragment would use. setUp builds
 * the global model state the view model reads: options loaded and modifiable, a landscape storage,
 * one parsed location as home and selected, and three landscape infos, with the premium town given
 * zero trial days. It then checks the license is free, starts the view model with the village
 * preselected and collects its results, unlock offers and scroll requests into lists. The tests
 * feed it item clicks, ActivityResult and SkyEraserResult values and check what it picks, opens or
 * asks for. tearDown disposes the view model and removes the infos and locations from the global
 * collections.
 */
package yo.landcape.ui.mp.organizer.viewmodel

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.skyeraser.mp.viewmodel.SkyEraserResult
import yo.viewmodel.ActivityRequest
import yo.viewmodel.ActivityResult
import yo.viewmodel.DialogState
import yo.viewmodel.ScreenState

/**
 * The landscape organizer's view model as its fragment drives it: the card's result, a photo
 * through the sky eraser, an item's actions (the screen itself: LandscapeOrganizerHostRun).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeOrganizerTest {
    /**
     * The ids are keys into the global LandscapeInfoCollection, and the same ids are removed again
     * in tearDown.
     */
    private val village = "com.yowindow.village"
    private val village2 = "com.yowindow.village2"
    private val town = "com.yowindow.town"
    private lateinit var vm: LandscapeOrganizerViewModel
    /**
     * JUnit makes a new instance for each test, so these lists start empty without any clearing.
     */
    private val results = mutableListOf<LandscapeOrganizerResult>()
    private val unlockOffers = mutableListOf<UnlockDialogState>()
    private val scrolls = mutableListOf<ScrollRequest>()

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // AppBuild and YoModel share the one location manager that setUp configures below.
        AppBuild.locationManager = YoModel.locationManager
        // As the options' load leaves them (a pick writes the options).
        AppBuild.optionsManager().setLoaded(true)
        AppBuild.optionsManager().allowModification()
        // As the host's init does: the organizer lists the stored landscapes through it.
        YoStorage.landscapeStorageAccess = LandscapeStorage()
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
        YoModel.locationManager.homeLocationId = "2643743"
        YoModel.locationManager.selectLocation("2643743", true)
        // The built-in landscapes' infos as the app holds them; the town is a premium one whose
        // trial days are used up.
        register(village, """{"name":"Village"}""")
        register(village2, """{"name":"Village 2"}""")
        // register returns the info so its trial counter can be zeroed, and the tests rely on the
        // town being locked for a free license.
        register(town, """{"name":"Town","premium":"true"}""").trialDaysCounter = 0
        val licenses = YoModel.licenseManager
        licenses.billingModel = YoModel.billingModel
        licenses.updateUnlimited()
        // A precondition: with an unlimited license the town would not be locked, and the later
        // checks on it would not hold.
        assertTrue(licenses.isFree)

        vm = LandscapeOrganizerViewModel()
        vm.onResult = { results.add(it) }
        vm.setOnUnlockDialogState { unlockOffers.add(it) }
        vm.onScrollToItem = { scrolls.add(it) }
        val args = ParamsBundle().apply { putString("selectedLandscapeId", village) }
        vm.start(LandscapeOrganizerViewModel.parseParams(args), null)
        // Work that start posts to the main looper runs here, before any test reads categories or
        // scrolls.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        vm.dispose()
        // The infos live in a global collection, so removing them keeps later tests from seeing
        // leftovers.
        listOf(village, village2, town).forEach { LandscapeInfoCollection.remove(it) }
        YoModel.locationManager.homeLocationId = null
        LocationInfos.reset()
    }

    private fun register(id: String, manifest: String): LandscapeInfo =
        LandscapeInfo(id).also {
            it.setManifest(LandscapeManifest.parse(manifest))
            LandscapeInfoCollection.put(it)
        }

    /**
     * The current category value is read on every call, so lock changes made by earlier steps show
     * up; first throws if the item is absent.
     */
    private fun nativeItem(id: String): LandscapeItem =
        checkNotNull(vm.getCategoriesFlow().value).first { it.id == "native" }.items.first { it.landscapeId == id }

    @Test
    fun theTvBrowserOpensOnTheLandscapeSelectedAtStart() {
        // The village, preselected at start, is item 0 of the native category, and the first
        // scroll to it is immediate.
        assertEquals("native" to 0, scrolls.single().let { it.categoryId to it.itemIndex })
        assertTrue(scrolls.single().immediate)
    }

    @Test
    fun theCardOpensForAnItemAndItsResultPicksOrUnlocksTheLandscape() {
        val opened = mutableListOf<ScreenState>()
        vm.onOpenActivity = { opened.add(it) }
        vm.onItemExtraClick(nativeItem(village2))
        val request = opened.single()
        // The card is opened with request code 16, which is why the results below come back under
        // 16.
        assertEquals(16, request.position)
        // The selected location's id reaches the card with a "gn:" prefix, and the item travels as
        // JSON.
        assertEquals("gn:2643743", request.bundle.getString("locationId"))
        assertEquals(village2, LandscapeItem.fromJson(checkNotNull(request.bundle.getString("item"))).landscapeId)

        // Cancelled: nothing changes.
        vm.onActivityResult(ActivityResult(16, 11).also { it.data = village2 })
        assertTrue(results.isEmpty())

        // Unlocked on the card: the town is shown unlocked, and not picked.
        vm.onActivityResult(ActivityResult(16, 10).also {
            it.data = town
            it.params = ParamsBundle().apply { putBoolean("landscape_unlocked", true) }
        })
        // The unlock flag in the result's params unlocks the town without picking it, so results
        // stay empty.
        assertFalse(nativeItem(town).locked)
        assertTrue(results.isEmpty())

        // Picked on the card: it becomes the location's landscape.
        vm.onActivityResult(ActivityResult(16, 10).also { it.data = village2 })
        // A plain OK result makes the landscape the selected one and reports it through onResult.
        assertEquals(village2, YoModel.landscapeManager.selectedLandscapeId)
        assertEquals(village2, results.single().selectedLandscapeId)
    }

    @Test
    fun aPickedPhotoOpensTheSkyEraserAndItsSavedLandscapeIsPicked() {
        val requests = mutableListOf<ActivityRequest>()
        vm.onActivityRequest = { requests.add(it) }
        // A cancelled photo pick under request code 3 asks for nothing.
        vm.onActivityResult(ActivityResult(3, 11).also { it.data = "content://photos/1" })
        assertTrue(requests.isEmpty())

        vm.onActivityResult(ActivityResult(3, 10).also { it.data = "content://photos/1" })
        // An accepted photo leads to a sky-eraser request with code 7 that carries the photo's
        // uri.
        assertEquals(7, requests.single().requestCode)
        assertEquals("content://photos/1", requests.single().uri)

        // Left unsaved: nothing is picked.
        vm.onSkyEraserResult(7, SkyEraserResult(village2, false))
        assertTrue(results.isEmpty())

        // Only a saved result from the sky eraser picks its landscape.
        vm.onSkyEraserResult(7, SkyEraserResult(village2, true))
        assertEquals(village2, YoModel.landscapeManager.selectedLandscapeId)
        assertEquals(village2, results.single().selectedLandscapeId)
    }

    @Test
    fun aLongClickOffersTheLandscapesActionsAndTheChosenOneRuns() {
        val requests = mutableListOf<ActivityRequest>()
        val dialogs = mutableListOf<DialogState>()
        vm.onActivityRequest = { requests.add(it) }
        vm.itemChoiceDialog.add { dialogs.add(it) }
        // A locked landscape offers nothing.
        assertFalse(vm.onItemLongClick(2, nativeItem(town)))
        assertTrue(dialogs.isEmpty())

        assertTrue(vm.onItemLongClick(1, nativeItem(village2)))
        val codes = checkNotNull(dialogs.single().items).map { it.code }
        // Properties first; a built-in landscape can't be deleted.
        assertEquals(1, codes.first())
        assertFalse(4096 in codes)

        // Choosing the properties entry asks for the card with request code 16, with the item's
        // JSON in the request's params.
        vm.onItemChoiceSelected(1)
        assertEquals(16, requests.single().requestCode)
        assertEquals(village2, LandscapeItem.fromJson(checkNotNull(requests.single().params?.getString("item"))).landscapeId)
        // The request is acknowledged as its fragment would, after handling it.
        vm.onActivityRequestHandled(requests.single())
    }
}
