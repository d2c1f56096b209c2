/*
 * Checks how the subscription offer behaves when the store reports a product-list error. setUp
 * installs the program's billing factory and attaches the controller to a store. The view model's
 * setup first shows a loader. Once the main looper runs, the loader gives way to an error section,
 * one embedded ProductListError event and no purchasable variants.
 */
package yo.ui.subscription

import android.os.Looper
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
import rs.lib.mp.billing.StoreNames
import yo.app.BillingSetup
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.loadedRemoteConfig

/** The offer through the program's billing factory and controller: a store that lists no products sells nothing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubscriptionViewModelTest {
    @Before
    fun setUp() {
        // The order matters: the context comes first, then the remote config, and the billing
        // factory is installed before the controller attaches to the store.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        YoModel.remoteConfig = loadedRemoteConfig()
        BillingSetup.installBillingFactory()
        YoModel.billingController.attach(StoreNames.getRuStore())
    }

    @Test
    fun productListErrorShowsRetryAndOffersNoPurchase() {
        val viewModel = SubscriptionViewModel()
        val events = ArrayList<SubscriptionViewModel.DialogAction>()
        // Collects every DialogAction the view model emits, so the test can count them.
        viewModel.events.add { events.add(it) }

        viewModel.setup(ParamsBundle())
        // The loader is on straight after setup, before the store's answer is delivered on the
        // main looper.
        assertTrue("loading while the store is asked", viewModel.stateStore.value.showLoader)
        shadowOf(Looper.getMainLooper()).idle()

        val state = viewModel.stateStore.value
        assertFalse(state.showLoader)
        assertTrue(state.showErrorSection)
        assertTrue(state.variants.isEmpty())
        assertFalse(viewModel.isPurchaseAvailable())
        // single() fails on zero events as well as on more than one, so exactly one
        // ProductListError is expected.
        val error = events.single() as SubscriptionViewModel.DialogAction.ProductListError
        assertTrue(error.showEmbedded)

        // With no product, the button starts no purchase flow, so the event count stays at 1 and
        // no subscription is recorded.
        viewModel.onButtonClick()
        assertEquals("no purchase flow without a product", 1, events.size)
        assertFalse(YoModel.billingModel.isUnlimitedSubscribed)
        viewModel.dispose()
    }
}
