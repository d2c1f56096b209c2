/*
 * Shows the user's current subscription and lets them switch from the monthly plan to the yearly
 * one, restore it, or open the cancel page. Billing state is read from YoModel.billingController
 * on every refresh: reflectModel derives section visibility and rebuilds the shared items list,
 * and SubscriptionsAdapter renders that list as checkable rows. Refreshes run on creation, when
 * the billing service's update event fires, and when the requested SKU details task finishes; each
 * refresh is followed by notifyDataSetChanged. Checking a row goes through selectPlan, which
 * enables the change button only for the yearly row. The button then launches a purchase flow for
 * the yearly SKU, and its result comes back through onActivityResult.
 */
package yo.host.ui.options

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import rs.core.CoreConfig
import rs.core.RsError
import rs.core.log
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings.lookupInCurrentLocale
import rs.core.locale.LocalizedStrings.translate
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.AppLog
import rs.lib.android.billing.BillingFlow
import rs.lib.collections.CollectionUtil
import rs.lib.mp.billing.ProductDetails2
import rs.lib.mp.billing.ProductTypes
import rs.lib.mp.billing.Purchase2
import rs.lib.mp.billing.SkuDetails2

import yo.app.R
import yo.core.AppBuild
import yo.core.StoreType
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.ui.YoActivity
import yo.ui.subscription.PriceFormatter
import yo.ui.view.SubscriptionCheckedPropertyView

class SubscriptionSettingsActivity : YoActivity(HostApp.readinessProvider) {
    private lateinit var subscriptionsAdapter: SubscriptionsAdapter
    private lateinit var updateSubscription: Button
    private lateinit var restoreSubscription: Button
    private lateinit var cancelSubscription: TextView
    private lateinit var subscriptionSection: View
    /**
     * Backing list for the adapter, rebuilt on every refresh; index 0 is always the monthly row
     * and index 1 the yearly row when both are present.
     */
    private val items = mutableListOf<SubscriptionItem>()
    private var planList: ListView? = null
    /**
     * Stored in a field so the exact same listener instance can be removed from the update event
     * in onBeforeDestroy.
     */
    private val billingListener = { onPurchasesUpdated() }

    private fun onPurchasesUpdated() {
        log("onPurchasesUpdated")
        reflectModel()
        subscriptionsAdapter.notifyDataSetChanged()
    }

    private fun reflectModel() {
        val billingController = YoModel.billingController
        val service = billingController.service
        val model = billingController.model
        val purchase: Purchase2? = model.purchase
        // True both when there is no purchase and when the purchase is not auto-renewing.
        val isCancelled = purchase?.getAutoRenewing() != true
        var cancelled = findViewById<View>(R.id.subscription_cancelled_section)
        // The cancelled banner needs an existing purchase with auto-renew off; with no purchase it
        // stays hidden even though isCancelled is true.
        cancelled.visibility = if (purchase == null || purchase.getAutoRenewing()) View.GONE else View.VISIBLE
        val hasPurchase = purchase != null
        // Only a purchase of the monthly SKU counts as up to date; a null purchase makes this
        // false.
        val upToDate: Boolean = purchase?.getSku() == model.monthlySku
        val sku = checkNotNull(purchase?.getSku())
        AppLog.logFormattedTagged("SubscriptionSettingsActivity", "reflectModel: current sub=%s, cancelled=%b", sku, isCancelled)
        // The SKU counts as in service only when the billing service reports a price for it; this
        // gates both the cancel link and the restore button.
        val inService: Boolean = service.getPriceBySku(sku) != null
        cancelSubscription.visibility = if (hasPurchase && !isCancelled && inService) View.VISIBLE else View.GONE
        restoreSubscription.visibility = if (inService) View.VISIBLE else View.GONE
        // Example: an active purchase of the yearly SKU gives hasPurchase true and upToDate false,
        // so the plan section is hidden and the list is left empty.
        var hidePlans = hasPurchase && !upToDate
        subscriptionSection.visibility = if (hidePlans) View.GONE else View.VISIBLE
        // Clearing before any early return means every return below leaves an empty plan list
        // rather than stale rows.
        items.clear()
        if (hidePlans) return
        var yearlyPriceAmountMicros: Long?
        var yearlyPrice: String?
        var monthlyPriceAmountMicros: Long?
        var monthlyPrice: String?
        if (service.isServiceConnected()) {
            // Any missing history or missing product returns here, with the items already cleared.
            val products = service.getPurchaseHistory()?.filterIsInstance<ProductDetails2>() ?: return
            var skuDetails2 = products.firstOrNull { it.getProductId2() == model.yearlySku } ?: return
            var details2Info = checkNotNull(ProductDetails2.firstPricingPhase(skuDetails2))
            yearlyPrice = details2Info.token
            yearlyPriceAmountMicros = details2Info.purchaseTime
            skuDetails2 = products.firstOrNull { it.getProductId2() == model.monthlySku } ?: return
            details2Info = checkNotNull(ProductDetails2.firstPricingPhase(skuDetails2))
            monthlyPrice = details2Info.token
            monthlyPriceAmountMicros = details2Info.purchaseTime
        } else {
            val skuDetails = service.getSkuDetails()
            var skuDetails2 = CollectionUtil.findFirst(skuDetails, object : CollectionUtil.Matcher() {
                override fun matches(): Boolean {
                    return model.yearlySku == (checkNotNull(_value) as SkuDetails2).currencyCode
                }
            }) as SkuDetails2?
            yearlyPrice = skuDetails2?.getPrice()
            yearlyPriceAmountMicros = skuDetails2?.priceAmountMicros

            var getPriceAmountMicrosResult: SkuDetails2? = CollectionUtil.findFirst(skuDetails, object : CollectionUtil.Matcher() {
                override fun matches(): Boolean {
                    return model.monthlySku == (checkNotNull(_value) as SkuDetails2).currencyCode
                }
            }) as SkuDetails2?
            monthlyPrice = getPriceAmountMicrosResult?.getPrice()
            monthlyPriceAmountMicros = getPriceAmountMicrosResult?.priceAmountMicros
        }
        // With no price loaded the label is empty and the row reads just "1 Month ".
        var monthlyPriceLabel = if (monthlyPrice == null) "" else String.format("(%s)", monthlyPrice)
        // The monthly row is pre-checked as the current plan, so nothing selectable is pending
        // until the user checks the yearly row.
        items.add(SubscriptionItem(translate("1 Month") + " " + monthlyPriceLabel, translate("Current plan")).apply { isChecked = true })
        var yearlyPriceLabel: String?
        var yearlySave: String?
        if (yearlyPriceAmountMicros != null && monthlyPriceAmountMicros != null) {
            yearlyPriceLabel = String.format("(%s)", checkNotNull(yearlyPrice))
            yearlySave = PriceFormatter.INSTANCE.formatSavingsPercent(monthlyPriceAmountMicros, yearlyPriceAmountMicros)
        } else {
            yearlyPriceLabel = ""
            yearlySave = ""
        }
        items.add(SubscriptionItem(translate("1 Year") + " " + yearlyPriceLabel, yearlySave))
        // Debug builds flag that prices have not arrived yet, which is expected on the first
        // refresh before the SKU details task finishes.
        if (CoreConfig.debug && monthlyPriceAmountMicros == null) {
            Toast.makeText(this, "Sku NOT loaded yet", Toast.LENGTH_SHORT).show()
        }

        // Reset because the rebuilt list has the monthly row checked again.
        updateSubscription.isEnabled = false
    }

    private fun openCancelPage() {
        val billingController = YoModel.billingController
        // error throws IllegalStateException when there is no purchase to cancel.
        val purchase = billingController.model.purchase ?: error("No subscription, can't cancel")
        billingController.openSubscriptionPage(purchase)
    }

    /**
     * Checks only the row at position and unchecks the others. Example: position 1 checks the
     * yearly row and enables the button; position 0 disables it.
     */
    private fun selectPlan(position: Int) {
        var yearlySelected = -1
        for (i in items.indices) {
            val item = items[i]
            val select = i == position
            item.isChecked = select
            if (select) {
                yearlySelected = i
            }
        }

        updateSubscription.isEnabled = yearlySelected == 1
    }

    private fun openRestorePage() {
        val billingController = YoModel.billingController
        // Reads the purchase from YoModel.billingModel and throws IllegalStateException if there
        // is none.
        val purchase = YoModel.billingModel.purchase ?: error("No subscription, can't restore")
        billingController.openSubscriptionPage(purchase)
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.subscription_settings_activity)

        val activity = this
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackClicked() }
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        title = translate("Subscription")
        updateSubscription = findViewById<Button>(R.id.update_subscription_button)
        updateSubscription.text = translate("Change plan")
        updateSubscription.setOnClickListener { onUpdateClicked() }
        val cancelledView = findViewById<View>(R.id.subscription_cancelled) as TextView
        cancelledView.text = translate("Your subscription was cancelled")

        // The button text falls back to the translation of "Update subscription" unless the
        // current locale has its own entry for "Restore subscription".
        val defaultRestoreLabel = "Update subscription"
        var restoreLabel = translate(defaultRestoreLabel)
        val restoreLabelLookup = lookupInCurrentLocale("Restore subscription")
        if (restoreLabelLookup != null) restoreLabel = translate("Restore subscription")

        restoreSubscription = findViewById<Button>(R.id.restore_subscription_button)
        restoreSubscription.text = restoreLabel
        restoreSubscription.setOnClickListener { onRestoreClicked() }
        cancelSubscription = findViewById<TextView>(R.id.cancel_subscription_button)
        cancelSubscription.text = translate("Cancel subscription")
        cancelSubscription.setOnClickListener { onCancelClicked() }
        subscriptionSection = findViewById<View>(R.id.subscription_plan_section)
        (findViewById(R.id.subscription_plan_title) as TextView).text = translate("Subscription plan")
        var model = YoModel
        var billingController = model.billingController
        // Registered before the first refresh so purchase updates that arrive while the screen is
        // open reach onPurchasesUpdated.
        billingController.service.getUpdateEvent().add(billingListener)
        // Runs before the adapter exists; reflectModel only fills items and views, so the adapter
        // picks up the list when it is attached.
        reflectModel()
        subscriptionsAdapter = SubscriptionsAdapter()
        planList = this.findViewById<ListView>(R.id.plan_list)
        planList?.adapter = subscriptionsAdapter

        // The finish listener is added before start so the task cannot finish before anyone is
        // listening.
        billingController.requestSkuDetailsTask(true) { skuDetailsTask: Task2 ->
            skuDetailsTask.onFinishSignal.addListener(object : ObjectEventListener<TaskEvent> {
                private fun onSkuLoaded(task: TaskEvent) {
                    if (CoreConfig.debug){
                        Toast.makeText(activity, "Sku loaded", Toast.LENGTH_SHORT).show()
                    }
                    reflectModel()
                    subscriptionsAdapter.notifyDataSetChanged()
                }

                override fun onEvent(event: TaskEvent) {
                    onSkuLoaded(event)
                }
            })
            skuDetailsTask.start()
        }

        // Because of the parentheses the condition is (APPBAZAR, or PLAY_STORE with the Rustore
        // check flag) and the controller started; a non-started controller never triggers the
        // request.
        if ((AppBuild.store == StoreType.APPBAZAR || AppBuild.store == StoreType.PLAY_STORE && model.licenseManager.toCheckRustorePurchasesInPlay)
            && billingController.isStarted) {
            billingController.requestPurchases(true)
        }
    }

    override fun onBeforeDestroy() {
        // Detaches the same listener instance added in onCreateContent, so updates stop calling
        // into this finished activity.
        YoModel.billingController.service.getUpdateEvent().remove(billingListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the one passed to launchPurchaseFlowWithOptions in updateSubscription;
        // any other code is passed to the superclass.
        if (requestCode == 1) {
            var model = YoModel
            var billingController = model.billingController
            var service = billingController.service
            (service as BillingFlow).onPurchaseResult(data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        val billingController = YoModel.billingController
        // Asks for purchases again each time the screen returns to the foreground, for example
        // after visiting the store's subscription page.
        if (billingController.isStarted) {
            billingController.requestPurchases(false)
        }
    }

    private fun onBackClicked() {
        onBackPressed()
    }

    private fun onUpdateClicked() {
        updateSubscription()
    }

    private fun onRestoreClicked() {
        openRestorePage()
    }

    private fun onCancelClicked() {
        openCancelPage()
    }

    private fun updateSubscription() {
        log("onUpdateSubscription")
        val billingController = YoModel.billingController
        val model = billingController.model
        val service = billingController.service
        val isServiceConnected = service.isServiceConnected()
        // With a connected service the yearly ProductDetails2 must be in the purchase history, or
        // checkNotNull throws.
        if (isServiceConnected) {
            val purchaseHistory = service.getPurchaseHistory()?.filterIsInstance<ProductDetails2>()
            val skuDetails2 = checkNotNull(purchaseHistory?.firstOrNull { it.getProductId2() == model.yearlySku })
            (service as BillingFlow).launchPurchaseFlow(this, skuDetails2, 0, null) { _: RsError -> }
        } else {
            // Passes the current purchase token, or null with no purchase, along with the yearly
            // SKU; errors from either flow are ignored by the empty callbacks.
            val purchaseToken: String? = model.purchase?.getToken()
            (service as BillingFlow).launchPurchaseFlowWithOptions(this, 1, model.yearlySku, purchaseToken, ProductTypes.SUBS) { _: RsError -> }
        }
    }

    /**
     * Checked state lives in SubscriptionItem rather than in the views, so recycled rows always
     * redraw from the items list.
     */
    private inner class SubscriptionsAdapter : BaseAdapter() {
        private fun onItemCheckedChanged(index: Int, compoundButton: CompoundButton, isChecked: Boolean) {
            selectPlan(index)
            notifyDataSetChanged()
        }

        /**
         * Clicking anywhere on a row checks it, which fires the checked-change listener and so
         * reaches selectPlan.
         */
        private fun onItemClicked(view: View) {
            val itemView = view as SubscriptionCheckedPropertyView
            itemView.setChecked(true)
        }

        override fun getItem(position: Int): Any? {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view = convertView
            if (view == null) {
                val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.subscription_plan_list_item, parent, false)
            }
            val item = items[position]
            var itemView = view as SubscriptionCheckedPropertyView
            itemView.setTitle(item.title)
            itemView.setSummary(item.summary)
            // The old listener is removed before setChecked so that rebinding a recycled row does
            // not call selectPlan with a stale position.
            itemView.setOnCheckedChangeListener(null)
            itemView.setChecked(item.isChecked)
            // The listener captures this row's position, so a later check selects the right item.
            itemView.setOnCheckedChangeListener { btn, isChecked -> onItemCheckedChanged(position, btn, isChecked) }
            itemView.setOnClickListener { view -> onItemClicked(view) }
            return view
        }
    }

    /**
     * Title and summary are fixed when the list is built; only isChecked changes afterwards,
     * through selectPlan.
     */
    private class SubscriptionItem(val title: String, val summary: String?) {
        var isChecked = false
    }
}
