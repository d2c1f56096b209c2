package yo.landcape.ui.mp.card

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.os.Looper
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import rs.lib.RsSystemContext
import stubs.server.StubServer
import yo.app.R
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.server.ServerConfig
import yo.host.HostApp
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardFragment
import yo.lib.AppServices
import yo.lib.SignInProvider
import yo.landcape.ui.mp.card.view.FooterViewAdapter
import yo.landcape.ui.mp.organizer.controller.LandscapeArgsFactory
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import rs.lib.android.util.BundleUtils2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.viewmodel.ViewStatus
import java.time.Duration

/**
 * The landscape card's comments against the local stand-in server: they are listed, a typed comment
 * is posted and shown, and blocking a commenter from the row's menu hides their comments.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeCardTest {
    private lateinit var server: StubServer
    private lateinit var readiness: Scheduler
    private val landscapeId by lazy { LandscapeServer.resolvePhotoLandscapeId("634") }

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        ServerConfig.baseUrl = "http://"
        // A loaded model's remote config switches the servers to https; the stub server speaks http.
        ServerConfig.protocolPrefix = "http://"
        ServerConfig.overrideDomain = "weatherapp.example"
        ServerConfig.clientId = "card-test-client"
        // The landscape's info is shared: a like left on it by an earlier test turns the tap into
        // a dislike.
        LandscapeInfoCollection.remove(landscapeId)
        AppBuild.locationManager = YoModel.locationManager
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
        RsSystemContext.initialize(RuntimeEnvironment.getApplication())
        // As the host's init does (once per process).
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build()) }
        // The comments' sign-in, as the host's init sets it.
        AppServices.signInClientAccess = object : SignInProvider() {
            override fun createSignIn(activity: android.app.Activity) = HostApp.hostServices.createCommentsService(activity)
        }
        readiness = HostApp.readinessProvider
        // The card as the app opens it once the host is ready (the host load is the start's).
        HostApp.readinessProvider = object : Scheduler() {
            override fun isActive(): Boolean = true
            override fun post(action: Action) = action.run()
        }
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        ServerConfig.overrideDomain = null
        server.stop()
        HostApp.readinessProvider = readiness
        LocationInfos.reset()
    }

    @Test
    @Config(qualifiers = "w360dp-h3000dp") // tall enough that every comment row is laid out
    fun theCardsCommentsAreListedPostedAndBlocked() {
        // Signed in as the moderator, whose reply sits under the visitor's comment.
        YoModel.settings.putString("commenterToken", "stub-moderator-token")
        val activity = openCard(LandscapeItem("recent", landscapeId))
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val texts = {
            recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
            recycler.children().mapNotNull { it.findViewById<TextView>(R.id.text)?.text?.toString() }
        }
        waitFor { "What a calm evening over the harbour." in texts() }

        activity.findViewById<EditText>(R.id.edit_text).setText("Lovely light")
        activity.findViewById<View>(R.id.send_button).performClick()
        waitFor { "Lovely light" in texts() }

        // The visitor's row menu, "Block Stub Visitor", then the confirmation.
        val row = recycler.children().firstOrNull { it.findViewById<TextView>(R.id.text)?.text?.toString() == "What a calm evening over the harbour." } ?: error("rows ${texts()}")
        row.findViewById<View>(R.id.more).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list: ListView = findList(checkNotNull(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow).contentView)
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        val block = titles.indexOfFirst { it.startsWith("Block") }
        assertTrue("menu $titles", block >= 0)
        list.performItemClick(list, block, list.adapter.getItemId(block))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { "What a calm evening over the harbour." !in texts() && "Lovely light" in texts() }
    }

    @Test
    fun aShareResultWithoutDataIsNotReadAsASkyEraserResult() {
        val activity = openCard(LandscapeItem("recent", landscapeId))
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<LandscapeCardFragment>().single()
        // The share chooser (request 11) may come back OK without an intent.
        fragment.onActivityResult(11, Activity.RESULT_OK, null)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theFooterShowsTheNewErrorAfterProgress() {
        // The comments' footer as the card sets it up: an error, a retry's progress, a new error.
        val recycler = RecyclerView(RuntimeEnvironment.getApplication())
        recycler.layoutManager = LinearLayoutManager(RuntimeEnvironment.getApplication())
        val footer = FooterViewAdapter()
        footer.setHasStableIds(true)
        recycler.adapter = footer
        val layout = {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 360, 640)
        }
        footer.setErrorMessage("Server error")
        footer.setState(ViewStatus.ERROR)
        layout()
        footer.setState(ViewStatus.PROGRESS)
        layout()
        footer.setErrorMessage("No connection")
        footer.setState(ViewStatus.ERROR)
        layout()
        assertEquals("No connection", recycler.getChildAt(0).findViewById<TextView>(R.id.error_message).text.toString())
    }

    /** The card with the args the organizer's tile hands it (the way there: LandscapeCardHostRun). */
    private fun openCard(item: LandscapeItem): LandscapeCardActivity {
        YoModel.locationManager.homeLocationId = "2643743"
        YoModel.locationManager.selectLocation("2643743", true)
        val args = LandscapeArgsFactory.createArgs("gn:2643743", false, item)
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity::class.java)
            .putExtras(BundleUtils2.toBundle(args.getMap()))
        return Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
    }

    private fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

    private fun findList(view: View): ListView =
        view as? ListView ?: (view as ViewGroup).children().firstNotNullOf { runCatching<ListView> { findList(it) }.getOrNull() }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }
}
