/*
 * Drives the organizer's landscape tile, add menu and TV card under Robolectric, and records what
 * each callback receives. The first test inflates a tile, binds a LandscapeViewHolder to a
 * selected item and replays a click, a long click and a properties click, checking their order in
 * one shared event list. The second reads the add menu from LandscapeOrganizerViewModel, clicks
 * each item and collects the request codes sent to onActivityRequest. The third binds one
 * LandscapeCardPresenter holder twice to check what the second bind leaves in the image.
 */
package yo.host.ui.landscape.view

import android.app.Application
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import yo.landcape.ui.mp.LayoutIds
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.organizer.viewmodel.AddMenuState
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.tv.landscapes.LandscapeCardItem
import yo.tv.landscapes.LandscapeCardPresenter
import yo.tv.landscapes.view.LandscapeItemView

/**
 * The organizer's view side as its fragment joins it: a landscape tile reports its clicks under
 * the fragment's callback names, and the add menu's items open the camera, the photo picker and
 * the landscape file picker.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrganizerViewSideTest {

    @Test
    fun aTileReportsItsClickLongClickAndThePropertiesOfTheSelectedTile() {
        val context = RuntimeEnvironment.getApplication()
        // Each test attaches the application context to Platform itself, since the class has no
        // @Before.
        Platform.attachContext(context)
        val events = mutableListOf<String>()
        // Every callback adds its tag and the landscape id to events, so the assertions check both
        // which callbacks fired and in what order.
        val callbacks = object : LandscapeItemCallbacks {
            override fun onItemClick(position: Int, item: LandscapeItem) { events.add("click ${item.landscapeId}") }
            override fun onItemLongClick(position: Int, item: LandscapeItem): Boolean { events.add("long ${item.landscapeId}"); return true }
            override fun onItemExtraClick(landscape: LandscapeItem) { events.add("card ${landscape.landscapeId}") }
            override fun loadThumbnail(listIndex: Int, item: LandscapeItem, imageView: ImageView) { events.add("thumbnail ${item.landscapeId}") }
        }
        // The tile is inflated against a throwaway FrameLayout with attachToRoot false: the parent
        // only supplies layout params, and the tile stays detached.
        val view = LayoutInflater.from(context).inflate(LayoutIds.landscape_item, FrameLayout(context), false)
        val holder = LandscapeViewHolder(view, callbacks)
        val category = CategoryViewItem("author", "Mine")
        // isSelected is set because the test expects the properties strip to be VISIBLE on this
        // tile after binding.
        val item = LandscapeItem("author", "file:///landscapes/a.ywlj").apply {
            thumbnailUrl = "file:///landscapes/a.jpg"
            isSelected = true
        }
        category.items.add(item)

        holder.bind(0, category, item)
        // Binding loads the thumbnail and opens nothing.
        assertEquals(listOf("thumbnail ${item.landscapeId}"), events)
        val properties = view.findViewById<View>(ViewIds.properties)
        assertEquals(View.VISIBLE, properties.visibility)

        // events.drop(1) skips the thumbnail entry from binding, which leaves exactly three
        // events: view click, long click (true comes back from the callback), then the properties
        // strip reported as the extra click.
        view.performClick()
        assertTrue(view.performLongClick())
        properties.performClick()
        assertEquals(listOf("click", "long", "card").map { "$it ${item.landscapeId}" }, events.drop(1))
    }

    @Test
    fun theAddMenuOpensTheCameraThePhotoPickerAndTheLandscapeFilePicker() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val vm = LandscapeOrganizerViewModel()
        val requests = mutableListOf<Int>()
        // Only the request code is kept, so the assertions show that menu codes 0, 1 and 2 map to
        // requests 2, 3 and 11, in that order.
        vm.onActivityRequest = { requests.add(it.requestCode) }
        // requireValue is cast to AddMenuState, and checkNotNull fails the test at once if the
        // menu has no items.
        val items = checkNotNull((vm.addMenuState.requireValue() as AddMenuState).menu.items)
        assertEquals(listOf(0, 1, 2), items.map { it.code })

        items.forEach { vm.onMenuItemClick(it) }
        assertEquals(listOf(2, 3, 11), requests)
        // The view model is disposed after the clicks, so it does not outlive the test.
        vm.dispose()
    }

    @Test
    fun aTvCardBoundAgainToAnItemWithoutThumbnailDropsTheEarlierThumbnail() {
        val context = RuntimeEnvironment.getApplication()
        Platform.attachContext(context)
        // As the host's init does (once per process).
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(context).build()) }
        val actions = object : ItemActions {
            override fun onItemSelected(index: Int, item: LandscapeItem) {}
            // canSelectItem returns false, so the bind runs without the card becoming selectable.
            override fun canSelectItem(index: Int, item: LandscapeItem) = false
            override fun onItemRemoved(item: LandscapeItem) {}
            // loadThumbnail paints a red ColorDrawable, so a ColorDrawable in the image shows that
            // the first bind's thumbnail reached the card.
            override fun loadThumbnail(listIndex: Int, item: LandscapeItem, imageView: ImageView) { imageView.setImageDrawable(ColorDrawable(Color.RED)) }
        }
        val presenter = LandscapeCardPresenter(actions)
        val holder = presenter.onCreateViewHolder(FrameLayout(context))
        val image = (holder.view as LandscapeItemView).image
        val category = CategoryViewItem("author", "Mine")
        val first = LandscapeItem("author", "file:///landscapes/a.ywlj").apply { thumbnailUrl = "file:///landscapes/a.jpg" }
        presenter.onBindViewHolder(holder, LandscapeCardItem(0, category, first))
        assertTrue(image.drawable is ColorDrawable)

        // The recycled card now shows a landscape with no thumbnail.
        presenter.onBindViewHolder(holder, LandscapeCardItem(1, category, LandscapeItem("author", "file:///landscapes/b.ywlj")))
        // The second item has no thumbnailUrl. The check is only that the red drawable from the
        // first bind is gone, not what took its place.
        assertFalse(image.drawable is ColorDrawable)
    }
}
