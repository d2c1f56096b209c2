/*
 * Holds the subscription screen's state in stateStore as one immutable ViewState, and each step
 * replaces it with a modified copy; what the screen must do leaves as DialogAction events. setup
 * stores the arguments, fills the pages and fixed buttons, then calls loadProducts. When the
 * billing controller's sku details task finishes, onProductsLoaded either shows the error section
 * or builds the plans through buildVariants and findPrice and picks a selection. onButtonClick
 * turns the selected plan into an event, finding the sku through skuOf for store plans. onStart
 * and onStop pair up to attach and detach the subscription-change listener, and dispose cancels a
 * pending load and detaches both listeners.
 */
package yo.ui.subscription

import androidx.lifecycle.ViewModel
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.task.Task2
import rs.core.util.ParamsBundle
import rs.lib.mp.billing.ProductDetails2
import rs.lib.mp.billing.ProductTypes
import rs.lib.mp.billing.StoreNames
import rs.lib.mp.ui.LandscapeSelectionItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.ListChoiceDialogViewModel
import yo.viewmodel.ActionItemViewModel

/**
 * The Unlimited offer: pages that tell what it gives, the plans the billing service prices, the
 * buy, restore and billing-service controls. What the screen must do goes out through [events];
 * the purchase itself runs in the billing service that the activity launches. Nothing here marks
 * the user paid: only the service's purchases and the model's own unlock paths do.
 */
class SubscriptionViewModel : ViewModel() {
    /**
     * Buttons default to visible and enabled; onProductsLoaded sets both flags of the buy button
     * from whether any plan exists.
     */
    class ButtonState(val text: String, val visible: Boolean = true, val enabled: Boolean = true)

    class CheckBoxState(val text: String, val enabled: Boolean, val checked: Boolean)

    class CouponState(val visible: Boolean, val hint: String, val applyButton: String)

    class PagerItem(val imageIndex: Int, val title: String, val description: String)

    /**
     * Every change goes through copy, so observers of stateStore always get a new value;
     * selectedVariant stores only a period and is matched against variants by type.
     */
    data class ViewState(
        val pagerItems: List<PagerItem> = emptyList(),
        val variants: List<SubscriptionVariant> = emptyList(),
        val selectedVariant: SubscriptionPeriod? = null,
        val showVariantsSection: Boolean = false,
        val showLoader: Boolean = false,
        val showErrorSection: Boolean = false,
        val showTemporaryUnlimitedEndsWarningRu: Boolean = false,
        val sale: String? = null,
        val buyButton: ButtonState? = null,
        val restoreButton: ButtonState? = null,
        val coupon: CouponState? = null,
        val showAgain: CheckBoxState = CheckBoxState("", false, false),
    )

    sealed class DialogAction {
        object CloseClick : DialogAction()
        object TemporaryUnlimited : DialogAction()
        object UnlockForCoupon : DialogAction()
        class BuyLifetimeDialog(val dialog: ActionItemViewModel) : DialogAction()
        object BillingNotAvailable : DialogAction()
        /**
         * onProductsLoaded fills message and internalMessageTitle with the translated "Error",
         * internalMessage with the error's own message, and passes showEmbedded as true.
         */
        class ProductListError(
            val error: RsError,
            val showEmbedded: Boolean,
            val message: String,
            val internalMessageTitle: String?,
            val internalMessage: String?,
            val retry: String,
        ) : DialogAction()
        object BackToFree : DialogAction()
        object SubscriptionChanged : DialogAction()
        /**
         * The sku with its product type, INAPP for the lifetime plan and SUBS for the others, for
         * the activity to start the purchase with.
         */
        class PurchaseFlow(val sku: String, val skuType: String) : DialogAction()
    }

    /** The billing services the user may pay through (Google Play or RuStore). */
    class BillingServiceDialogViewModel : ListChoiceDialogViewModel() {
        override val title: String = LocalizedStrings.translate("Payment service")
        override val items: List<LandscapeSelectionItem> = listOf(
            LandscapeSelectionItem(StoreNames.getPlay(), "Google Play"),
            LandscapeSelectionItem(StoreNames.getRuStore(), "RuStore"),
        )
    }

    /**
     * Starts from the default state, so the plan list stays empty until a load succeeds.
     */
    val stateStore = Observable(ViewState())
    val events = FunctionSignal<DialogAction>()
    val dialogViewModel = BillingServiceDialogViewModel()

    /**
     * Empty until setup; buildVariants and skuOf read the "saleMode" flag from it.
     */
    private var args = ParamsBundle()
    /**
     * The sku details task of the latest load; it is replaced on each load and cleared when it
     * finishes, so the result of an older task is dropped.
     */
    private var loadTask: Task2? = null
    /**
     * Read from YoModel on each use rather than kept.
     */
    private val billingModel get() = YoModel.billingModel
    private val licenseManager get() = YoModel.licenseManager

    /**
     * A change that leaves the license limited fires nothing.
     */
    private val onSubscriptionChange: () -> Unit = {
        if (licenseManager.isUnlimited) events.fire(DialogAction.SubscriptionChanged)
    }

    /**
     * A null id, or the id of the service already attached, does nothing; a new id is saved,
     * attached, and the plans are reloaded with that service's prices.
     */
    private val onServiceSelected: (String?) -> Unit = { id ->
        val controller = YoModel.billingController
        if (id != null && id != controller.service.getId()) {
            billingModel.selectedServiceId = id
            controller.attach(id)
            loadProducts()
        }
    }

    init {
        // The listener stays on dialogViewModel until dispose removes it.
        dialogViewModel.selectedId.add(onServiceSelected)
    }

    /**
     * Must run before the plans are built, since buildVariants and skuOf read the sale flag from
     * args.
     */
    fun setup(args: ParamsBundle) {
        this.args = args
        val t = LocalizedStrings::translate
        stateStore.value = stateStore.value.copy(
            pagerItems = listOf(
                PagerItem(0, t("No ads"), t("No ads, no limitations, all landscapes available")),
                PagerItem(1, t("All landscapes available"), t("Remove limitations")),
                PagerItem(2, t("Weather in notification"), t("Forecast and temperature in the status bar")),
            ),
            showTemporaryUnlimitedEndsWarningRu = licenseManager.isTemporaryUnlimitedRu && billingModel.isTemporaryUnlocked,
            sale = if (args.getBoolean("saleMode") && licenseManager.isSaleMode()) {
                // Sale text appears only when the caller asked for sale mode and the license
                // manager reports a sale; a discountPercent of 30 fills the {0} placeholder to
                // give "Save 30%".
                LocalizedStrings.formatString("Save {0}%", licenseManager.discountPercent.toString())
            } else null,
            restoreButton = ButtonState(t("Restore purchases")),
            coupon = CouponState(false, t("Coupon"), t("Apply")),
        )
        loadProducts()
    }

    private fun loadProducts() {
        // Cancelling the earlier task keeps a slow earlier load from overwriting the newer result.
        loadTask?.cancel()
        // While loading, only the loader shows; isPurchaseAvailable stays false until the load
        // succeeds.
        stateStore.value = stateStore.value.copy(showLoader = true, showErrorSection = false, showVariantsSection = false)
        YoModel.billingController.requestSkuDetailsTask(false) { task ->
            loadTask = task
            // The handler runs once; the identity check and isCancelled drop the result of a task
            // that a later load replaced or dispose cancelled.
            task.onFinishSignal.once {
                if (loadTask === task && !task.isCancelled) onProductsLoaded(task.error)
            }
            // The handler is attached before start, so a task that finishes at once still reports.
            task.start()
        }
    }

    private fun onProductsLoaded(error: RsError?) {
        loadTask = null
        if (error != null) {
            log("Subscriptions", "products load error: $error")
            // The plan section stays hidden, because loadProducts turned it off; retry() reloads.
            stateStore.value = stateStore.value.copy(showLoader = false, showErrorSection = true)
            events.fire(
                DialogAction.ProductListError(
                    error, true, LocalizedStrings.translate("Error"),
                    LocalizedStrings.translate("Error"), error.message, LocalizedStrings.translate("Retry")
                )
            )
            // The variants of an earlier load stay in state but are not shown.
            return
        }
        val variants = buildVariants()
        // The previous choice is kept if that period still exists, else the yearly plan, else the
        // first, else null; with MONTH selected and a reload offering only YEAR and LIFETIME, YEAR
        // is picked.
        val selected = stateStore.value.selectedVariant?.takeIf { s -> variants.any { it.type == s } }
            ?: variants.firstOrNull { it.type == SubscriptionPeriod.YEAR }?.type ?: variants.firstOrNull()?.type
        stateStore.value = stateStore.value.copy(
            variants = variants,
            selectedVariant = selected,
            showLoader = false,
            showVariantsSection = variants.isNotEmpty(),
            buyButton = ButtonState(LocalizedStrings.translate("Subscribe"), variants.isNotEmpty(), variants.isNotEmpty()),
        )
    }

    // Store price text and micros of a product: the service's product details first, its sku list else.
    private fun findPrice(sku: String?): Pair<String, Long>? {
        // A null sku gives null, so a plan without an id is left out of the list.
        if (sku == null) return null
        val service = YoModel.billingController.service
        val details = service.getPurchaseHistory()?.filterIsInstance<ProductDetails2>()?.firstOrNull { it.getProductId2() == sku }
        if (details != null) {
            val phase = ProductDetails2.firstPricingPhase(details) ?: return null
            return Pair(phase.token ?: "", phase.purchaseTime)
        }
        val skuDetails = service.getSkuDetails()?.firstOrNull { it.currencyCode == sku } ?: return null
        return Pair(skuDetails.price, skuDetails.priceAmountMicros)
    }

    /**
     * Order is the temporary option first (only when isTemporaryUnlimitedRu), then month, year and
     * lifetime; each store plan appears only if findPrice finds its price.
     */
    private fun buildVariants(): List<SubscriptionVariant> {
        val t = LocalizedStrings::translate
        val result = ArrayList<SubscriptionVariant>()
        // Exactly one of the two is added: BACK_TO_FREE while temporarily unlocked,
        // TEMPORARY_UNLIMITED otherwise.
        if (licenseManager.isTemporaryUnlimitedRu) {
            result.add(
                if (billingModel.isTemporaryUnlocked) SubscriptionVariant(SubscriptionPeriod.BACK_TO_FREE, duration = t("Free version"))
                else SubscriptionVariant(SubscriptionPeriod.TEMPORARY_UNLIMITED, duration = t("Unlock temporarily"))
            )
        }
        val month = findPrice(billingModel.monthlySku)
        val saleSku = if (args.getBoolean("saleMode") && licenseManager.isSaleMode()) licenseManager.getYearDiscountId() else null
        // The sale price wins; when the sale sku has no price, the regular yearly sku is used.
        val year = findPrice(saleSku) ?: findPrice(billingModel.yearlySku)
        if (month != null) {
            result.add(SubscriptionVariant(SubscriptionPeriod.MONTH, duration = t("1 Month"), price = month.first))
        }
        if (year != null) {
            // Only in sale mode is the regular yearly price fetched, and it goes in oldPrice only
            // when its micros differ from the shown price; otherwise oldPrice is empty.
            val regularYear = if (saleSku != null) findPrice(billingModel.yearlySku) else null
            // The summary is the saving percent PriceFormatter works out from the monthly and
            // yearly micros, and it is empty without a monthly plan.
            result.add(
                SubscriptionVariant(
                    SubscriptionPeriod.YEAR, duration = t("1 Year"), price = year.first,
                    oldPrice = regularYear?.takeIf { it.second != year.second }?.first ?: "",
                    summary = if (month != null) PriceFormatter.INSTANCE.formatSavingsPercent(month.second, year.second) else "",
                )
            )
        }
        findPrice(billingModel.lifetimeSku)?.let {
            result.add(SubscriptionVariant(SubscriptionPeriod.LIFETIME, duration = t("Forever"), price = it.first))
        }
        return result
    }

    /**
     * Plans that are not bought through the store (temporary, back to free, coupon) give null.
     */
    private fun skuOf(type: SubscriptionPeriod): String? = when (type) {
        SubscriptionPeriod.MONTH -> billingModel.monthlySku
        // Uses the same rule as buildVariants: the discount id is used only when sale mode is on
        // and that id has a price, so the sku bought is the one whose price was shown.
        SubscriptionPeriod.YEAR -> licenseManager.getYearDiscountId()
            ?.takeIf { args.getBoolean("saleMode") && licenseManager.isSaleMode() && findPrice(it) != null }
            ?: billingModel.yearlySku
        SubscriptionPeriod.LIFETIME -> billingModel.lifetimeSku
        else -> null
    }

    fun isMockSku(): Boolean = args.getBoolean("arg_mock_sku")

    /**
     * False while loading and after an error, since loadProducts clears showVariantsSection.
     */
    fun isPurchaseAvailable(): Boolean {
        val state = stateStore.value
        return state.showVariantsSection && state.variants.isNotEmpty()
    }

    fun onVariantSelected(variant: SubscriptionVariant) {
        // Choosing the plan already selected returns without writing the state.
        if (stateStore.value.selectedVariant == variant.type) return
        stateStore.value = stateStore.value.copy(selectedVariant = variant.type)
    }

    fun onButtonClick() {
        val state = stateStore.value
        // With nothing selected, the first plan is used; with no plans, the click does nothing.
        val type = state.selectedVariant ?: state.variants.firstOrNull()?.type ?: return
        when (type) {
            SubscriptionPeriod.TEMPORARY_UNLIMITED -> events.fire(DialogAction.TemporaryUnlimited)
            SubscriptionPeriod.BACK_TO_FREE -> events.fire(DialogAction.BackToFree)
            SubscriptionPeriod.UNLOCK_FOR_COUPON -> events.fire(DialogAction.UnlockForCoupon)
            else -> {
                val service = YoModel.billingController.service
                // For store plans the connection is checked before anything else.
                if (!service.isConnected()) {
                    events.fire(DialogAction.BillingNotAvailable)
                    return
                }
                val purchase = billingModel.purchase
                if (type == SubscriptionPeriod.LIFETIME && purchase != null) {
                    // A running subscription goes on charging after a lifetime purchase: the user
                    // is shown how to cancel it first.
                    val dialog = ActionItemViewModel()
                    dialog.title = LocalizedStrings.translate("YoWindow Unlimited")
                    dialog.subtitle = LocalizedStrings.translate("Cancel your subscription before buying it forever")
                    dialog.caption = LocalizedStrings.translate("OK")
                    dialog.description = LocalizedStrings.translate("Subscriptions")
                    // The dialog's button opens the subscription page of the running purchase.
                    dialog.onClick = { YoModel.billingController.openSubscriptionPage(purchase) }
                    events.fire(DialogAction.BuyLifetimeDialog(dialog))
                    return
                }
                // A plan whose sku is null fires no event.
                val sku = skuOf(type) ?: return
                val skuType = if (type == SubscriptionPeriod.LIFETIME) ProductTypes.INAPP else ProductTypes.SUBS
                events.fire(DialogAction.PurchaseFlow(sku, skuType))
            }
        }
    }

    /**
     * The extra button behaves exactly like the main button.
     */
    fun onExtraButtonClick() = onButtonClick()

    fun onCloseClick() = events.fire(DialogAction.CloseClick)

    /**
     * Reloads from scratch and cancels any load in progress.
     */
    fun retry() = loadProducts()

    fun onRestorePurchasesClick() {
        YoModel.billingController.requestPurchases(true)
    }

    /**
     * No coupon service can be reached, so a typed coupon is never accepted here.
     */
    fun onApplyCoupon() {
        log("Subscriptions", "coupon not accepted: ${billingModel.coupon}")
    }

    /**
     * Only checked changes; the text and enabled flag are kept, and the default box has empty text
     * and is disabled.
     */
    fun setShowAgain(checked: Boolean) {
        val showAgain = stateStore.value.showAgain
        stateStore.value = stateStore.value.copy(showAgain = CheckBoxState(showAgain.text, showAgain.enabled, checked))
    }

    fun onStart() {
        // Each onStart must be matched by onStop, or the listener stays on billingModel until
        // dispose.
        billingModel.onSubscriptionChange.add(onSubscriptionChange)
    }

    fun onStop() {
        billingModel.onSubscriptionChange.remove(onSubscriptionChange)
    }

    /**
     * The owner calls this when the screen goes away; the class does not call it from any
     * lifecycle method of its own.
     */
    fun dispose() {
        loadTask?.cancel()
        loadTask = null
        dialogViewModel.selectedId.remove(onServiceSelected)
        billingModel.onSubscriptionChange.remove(onSubscriptionChange)
    }
}
