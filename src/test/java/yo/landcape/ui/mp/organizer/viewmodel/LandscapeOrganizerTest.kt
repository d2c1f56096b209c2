package yo.landcape.ui.mp.organizer.viewmodel

import yo.lib.mp.model.landscape.NativeLandscapeIds
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.core.Action
import rs.core.Platform
import rs.core.Scheduler
import rs.core.util.ParamsBundle
import rs.lib.RsSystemContext
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.app.R
import yo.host.HostApp
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.landcape.ui.mp.ViewIds
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.skyeraser.mp.viewmodel.SkyEraserResult
import yo.test.idle
import yo.test.waitFor
import yo.viewmodel.ActivityRequest
import yo.viewmodel.ActivityResult
import yo.viewmodel.DialogState
import yo.viewmodel.ScreenState

/**
 * The landscape organizer as the organizer fragment drives its view model: the built-in
 * landscapes are listed, picking one makes it the landscape of the current location, and a locked
 * one offers unlock to a free user (the billing model has no purchase) instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeOrganizerTest {
    private val village = "com.yowindow.village"
    private val village2 = "com.yowindow.village2"
    private val town = "com.yowindow.town"
    private lateinit var vm: LandscapeOrganizerViewModel
    private val results = mutableListOf<LandscapeOrganizerResult>()
    private val unlockOffers = mutableListOf<UnlockDialogState>()
    private val scrolls = mutableListOf<ScrollRequest>()
    private var readiness: Scheduler? = null

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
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
        register(town, """{"name":"Town","premium":"true"}""").trialDaysCounter = 0
        val licenses = YoModel.licenseManager
        licenses.billingModel = YoModel.billingModel
        licenses.updateUnlimited()
        assertTrue(licenses.isFree)

        vm = LandscapeOrganizerViewModel()
        vm.onResult = { results.add(it) }
        vm.setOnUnlockDialogState { unlockOffers.add(it) }
        vm.onScrollToItem = { scrolls.add(it) }
        val args = ParamsBundle().apply { putString("selectedLandscapeId", village) }
        vm.start(LandscapeOrganizerViewModel.parseParams(args), null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        readiness?.let { HostApp.readinessProvider = it }
        vm.dispose()
        listOf(village, village2, town).forEach { LandscapeInfoCollection.remove(it) }
        YoModel.locationManager.homeLocationId = null
        LocationInfos.reset()
    }

    private fun register(id: String, manifest: String): LandscapeInfo =
        LandscapeInfo(id).also {
            it.setManifest(LandscapeManifest.parse(manifest))
            LandscapeInfoCollection.put(it)
        }

    private fun nativeItem(id: String): LandscapeItem =
        checkNotNull(vm.getCategoriesFlow().value).first { it.id == "native" }.items.first { it.landscapeId == id }

    @Test
    fun theOrganizerScreenListsTheBuiltInLandscapesAndATapMakesOneCurrent() {
        val activity = openOrganizer()
        val native = nativeList(activity)
        // The built-ins in the program's order (others get their info when the model loads).
        assertEquals(listOf(0, 1), listOf("Village", "Village 2").map { native.getChildAdapterPosition(checkNotNull(tile(activity, it))) })
        assertTrue(native.adapter!!.itemCount <= NativeLandscapeIds.IDS.size)

        checkNotNull(tile(activity, "Village 2")).performClick()
        idle()
        assertEquals(village2, YoModel.landscapeManager.selectedLandscapeId)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun theTvBrowserOpensOnTheLandscapeSelectedAtStart() {
        assertEquals("native" to 0, scrolls.single().let { it.categoryId to it.itemIndex })
        assertTrue(scrolls.single().immediate)
    }

    @Test
    fun aLockedLandscapeOnTheScreenOffersUnlockToAFreeUser() {
        val activity = openOrganizer()
        val before = YoModel.landscapeManager.selectedLandscapeId

        // A premium tile never shows its title.
        val town = tileAt(nativeList(activity), 2)
        assertEquals(View.GONE, town.findViewById<View>(ViewIds.titleContainer).visibility)
        town.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(findText(dialog.window!!.decorView, "Unlock landscape") != null)
        assertEquals(before, YoModel.landscapeManager.selectedLandscapeId)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theCardOpensForAnItemAndItsResultPicksOrUnlocksTheLandscape() {
        val opened = mutableListOf<ScreenState>()
        vm.onOpenActivity = { opened.add(it) }
        vm.onItemExtraClick(nativeItem(village2))
        val request = opened.single()
        assertEquals(16, request.position)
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
        assertFalse(nativeItem(town).locked)
        assertTrue(results.isEmpty())

        // Picked on the card: it becomes the location's landscape.
        vm.onActivityResult(ActivityResult(16, 10).also { it.data = village2 })
        assertEquals(village2, YoModel.landscapeManager.selectedLandscapeId)
        assertEquals(village2, results.single().selectedLandscapeId)
    }

    @Test
    fun aPickedPhotoOpensTheSkyEraserAndItsSavedLandscapeIsPicked() {
        val requests = mutableListOf<ActivityRequest>()
        vm.onActivityRequest = { requests.add(it) }
        vm.onActivityResult(ActivityResult(3, 11).also { it.data = "content://photos/1" })
        assertTrue(requests.isEmpty())

        vm.onActivityResult(ActivityResult(3, 10).also { it.data = "content://photos/1" })
        assertEquals(7, requests.single().requestCode)
        assertEquals("content://photos/1", requests.single().uri)

        // Left unsaved: nothing is picked.
        vm.onSkyEraserResult(7, SkyEraserResult(village2, false))
        assertTrue(results.isEmpty())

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

        vm.onItemChoiceSelected(1)
        assertEquals(16, requests.single().requestCode)
        assertEquals(village2, LandscapeItem.fromJson(checkNotNull(requests.single().params?.getString("item"))).landscapeId)
        vm.onActivityRequestHandled(requests.single())
    }

    /**
     * The organizer as the app starts it, once the host is ready (the host load is the start's;
     * the landscapes and location it needs are set up above).
     */
    private fun openOrganizer(): Activity {
        RsSystemContext.initialize(RuntimeEnvironment.getApplication())
        // As the host's init does (once per process).
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build()) }
        readiness = HostApp.readinessProvider
        HostApp.readinessProvider = object : Scheduler() {
            override fun isActive(): Boolean = true
            override fun post(action: Action) = action.run()
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity::class.java)
            .putExtra("selectedLandscapeId", village)
        val activity = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, intent).setup().get()
        waitFor { tile(activity, "Village 2") != null }
        return activity
    }

    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    /** A landscape's tile in the organizer's lists, found by its title. */
    private fun tile(activity: Activity, title: String): View? {
        var v = findText(activity.findViewById(R.id.categories_list), title) ?: return null
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    private fun nativeList(activity: Activity): RecyclerView = checkNotNull(tile(activity, "Village 2")).parent as RecyclerView

    private fun tileAt(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        idle()
        return checkNotNull(list.findViewHolderForAdapterPosition(position)).itemView
    }
}
