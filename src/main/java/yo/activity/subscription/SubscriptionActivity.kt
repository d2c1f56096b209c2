/*
 * Runs a subscription offer screen whose content is driven by a SubscriptionViewModel: every state
 * from stateStore goes through applyViewState, and every event from events goes through
 * handleEvent. States toggle the sections, the announcement, the restore link and the picker
 * fragment. Events open dialogs, close the screen or start a purchase through the billing service
 * cast to BillingFlow. A ViewPager of feature pages auto-scrolls back and forth on a main-thread
 * Handler. The chain of scroll steps is shared through autoScrolling, currentPage and
 * scrollDirection, and it is stopped by a drag or by onStop. viewModel must be set in
 * onCreateContent before onStart, onStop or onBeforeDestroy use it, which is why the last two
 * check isInitialized.
 */
package yo.activity.subscription

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlin.math.roundToInt
import rs.core.CoreConfig
import rs.core.log
import rs.core.android.getNavigationBarLocation
import rs.core.android.getNavigationBarSize
import rs.core.locale.LocalizedStrings
import rs.core.random.RandomUtils
import rs.core.service.Analytics
import rs.core.util.ParamsBundle
import rs.core.RsError
import rs.lib.android.billing.BillingFlow
import rs.lib.mp.billing.ProductDetails2
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.util.BundleUtils
import rs.lib.android.util.RsAndroidError
import yo.app.R
import yo.core.options.GeneralOptions
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.os.resources.DimenIds
import yo.os.resources.DrawableIds
import yo.ui.ListChoiceDialog
import yo.ui.YoActivity
import yo.ui.subscription.SubscriptionNavigator
import yo.ui.subscription.SubscriptionVariant
import yo.ui.subscription.SubscriptionViewModel
import yo.ui.subscription.SubscriptionViewModel.DialogAction
import yo.ui.view.PropertyView
import yo.ui.view.YoDotsView
import yo.viewmodel.ActionItemViewModel

/**
 * The fragment container id passed to the base class is the same id that pickerFragment looks up.
 */
open class SubscriptionActivity : YoActivity(HostApp.readinessProvider, R.id.subscription_picker_fragment) {
    companion object {
        private const val TAG = "SubscriptionActivity"
    }

    /**
     * Bound to the main looper, so the delayed auto-scroll steps run on the UI thread and can move
     * the pager. onStop drops every callback still pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var largeScreen = false
    @JvmField
    protected var portrait: Boolean = false
    /**
     * True in portrait or on a large screen. Pager items show their image only when it is true.
     */
    private var wideLayout: Boolean = false
    /**
     * Nothing in this class assigns it, so bindControls sets up the pager and the dots on every
     * state.
     */
    private var showDots = true
    /**
     * Each scheduled step checks this flag first. Clearing it on a drag or in onStop ends the
     * chain of steps.
     */
    private var autoScrolling = false
    /**
     * The page the auto-scroll steps from. Only setupPager and autoScrollStep assign it.
     */
    private var currentPage: Int = 0

    /**
     * +1 moves toward the last page and -1 moves back toward page 0.
     */
    private var scrollDirection: Int = 1
    /**
     * Recomputed on each state. createFragment returns no picker while it is false.
     */
    private var hasVariantsToShow = false
    private lateinit var serviceProperty: PropertyView
    /**
     * Non-null only while the service chooser dialog is on screen. Its dismiss listener sets it
     * back to null.
     */
    private var serviceDialog: Dialog? = null
    private lateinit var viewModel: SubscriptionViewModel
    private lateinit var dotsView: YoDotsView
    /**
     * Read from the "pageIndex" extra, which defaults to 0. The value -1 makes setupPager pick a
     * random start page.
     */
    private var pageIndex = 0

    /**
     * Receives each state pushed by stateStore. bindControls runs first so the pager and dotsView
     * exist before the rest. When showTemporaryUnlimitedEndsWarningRu is set, the error section,
     * loader and service row are hidden and extraButton takes over.
     */
    private fun applyViewState(viewState: SubscriptionViewModel.ViewState) {
        log("Subscriptions", "handleViewState: $viewState")
        bindControls(viewState)
        serviceProperty.setVisibleOrGone(
            YoModel.licenseManager.toOfferRustoreBillingInPlay
                    && !viewState.showTemporaryUnlimitedEndsWarningRu
        )
        hasVariantsToShow = viewState.variants.isNotEmpty() && viewState.showVariantsSection
        saleText.setVisibleOrGone(viewState.sale != null)
        if (viewState.sale != null) {
            saleText.text = viewState.sale
        }
        extraButton.setVisibleOrGone(viewState.showTemporaryUnlimitedEndsWarningRu)
        if (viewState.showTemporaryUnlimitedEndsWarningRu) {
            // Reads buyButton from the store's current value, not from viewState. The button is
            // enabled only when a buy button exists and is visible.
            val flag = viewModel.stateStore.value.buyButton
            extraButton.text = flag?.text
            extraButton.isEnabled = flag != null && flag.visible
        }
        errorSection.setVisibleOrGone(viewState.showErrorSection && !viewState.showTemporaryUnlimitedEndsWarningRu)
        buttonSection.setVisibleOrGone(viewState.showVariantsSection)
        loadingSection.setVisibleOrGone(viewState.showLoader && !viewState.showTemporaryUnlimitedEndsWarningRu)
        updateAnnouncement()
        // The picker fragment is created, or its rules refreshed, only when variants exist and
        // their section is shown.
        if (hasVariantsToShow && viewState.showVariantsSection) {
            updateVariants()
        }
        val restorePurchasesView = findViewById<TextView>(R.id.restore_purchases)
        restorePurchasesView.setVisibleOrGone(viewState.restoreButton?.enabled == true)
        val restorePurchasesText = SpannableString(viewState.restoreButton?.text)
        // The underline spans the whole restore text, from 0 to its length.
        restorePurchasesText.setSpan(UnderlineSpan(), 0, restorePurchasesText.length, 0)
        restorePurchasesView.text = restorePurchasesText
        // Shows the rules of the selected variant. When no variant's type matches, the rules are
        // left as they were.
        viewState.variants.firstOrNull { it.type == viewState.selectedVariant }
            ?.let {
                updateRules(it)
            }

    }

    /**
     * Posts a single step 5000 ms later. Each step posts the next one, which forms the chain.
     */
    private fun scheduleAutoScroll() {
        handler.postDelayed({
            autoScrollStep()
        }, 5000)
    }

    // Moves the pager one page further, turning back at either end.
    private fun autoScrollStep() {
        // Returning here without rescheduling is the only way the chain stops by itself.
        if (!autoScrolling) return
        if (currentPage == 0) {
            scrollDirection = 1
        } else if (currentPage == viewModel.stateStore.value.pagerItems.size - 1) {
            scrollDirection = -1
        }

        currentPage += scrollDirection
        // If the layout has no pager, only currentPage moves.
        pager?.setCurrentItem(currentPage)
        scheduleAutoScroll()
    }

    /**
     * These getters call findViewById on every access and cache nothing.
     */
    private val buttonSection: View get() = findViewById(R.id.button_section)
    private val errorSection: View get() = findViewById(R.id.error_section)
    private val loadingSection: View get() = findViewById(R.id.loading_section)

    /**
     * The OK button has an empty handler, so it only closes the dialog.
     */
    private fun showInternalErrorDialog(title: String?, message: String?) {
        log(TAG, "showInternalErrorDialog")
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setIcon(DrawableIds.alertIcon)
        dialog.setPositiveButton(android.R.string.ok) { _, _ -> }
        dialog.create().show()
    }

    /**
     * Shows the error inline. Tapping the message opens the internal details only when
     * internalMessage is not null. Retry hands off to viewModel.retry.
     */
    private fun showError(error: DialogAction.ProductListError) {
        log(TAG, "showError:")
        errorSection.setVisibleOrGone(true)
        val errorText = errorSection.findViewById<TextView>(R.id.error)
        errorText.text = error.message
        errorText.setOnClickListener {
            val internalErrorMessage = error.internalMessage
            if (internalErrorMessage != null) {
                showInternalErrorDialog(error.internalMessageTitle, internalErrorMessage)
            }
        }
        val button = errorSection.findViewById<Button>(R.id.retry)
        button.text = error.retry
        button.setOnClickListener { viewModel.retry() }
    }

    /**
     * Also used in onCreateContent to add "arg_mock_sku" to the setup arguments.
     */
    private fun isMockSku(): Boolean {
        return CoreConfig.isMockSku()
    }

    private val extraButton: Button
        get() = findViewById<View>(R.id.extraButton) as Button

    /**
     * Null while the container holds no SubscriptionPickerFragment. updateVariants treats null as
     * the cue to create one.
     */
    private val pickerFragment: SubscriptionPickerFragment?
        get() = supportFragmentManager.findFragmentById(R.id.subscription_picker_fragment) as SubscriptionPickerFragment?

    val saleText: TextView
        get() = findViewById(R.id.sale)

    val subscriptionRulesText
        get() = findViewById<TextView>(R.id.subscription_rules)

    /**
     * Maps imageIndex 0, 1 and 2 to three drawables. Any other index gives 0.
     */
    private fun imageResForIndex(imageIndex: Int): Int {
        return when (imageIndex) {
            0 -> yo.lib.mp.model.mp.R.drawable.new_york_no_ads
            1 -> yo.lib.mp.model.mp.R.drawable.all_landscapes_available
            2 -> yo.lib.mp.model.mp.R.drawable.notification_forecast
            else -> 0
        }
    }

    /**
     * The nullable cast lets callers cope with a layout that has no pager view.
     */
    private val pager: ViewPager?
        get() = findViewById<View>(R.id.pager) as ViewPager?

    private val showAgainCheckBox: CheckBox?
        get() = findViewById(R.id.show_again)

    /**
     * Handles each DialogAction emitted by viewModel.events. Every branch either shows a dialog,
     * navigates, finishes the activity or starts billing.
     */
    private fun handleEvent(event: DialogAction) {
        log("Subscriptions", "handleEvent: $event")
        when (event) {
            is DialogAction.CloseClick -> {
                finish()
            }

            is DialogAction.TemporaryUnlimited -> {
                // Only the positive button acts, by calling unlockTemporarily. The negative button
                // has an empty handler and is added only when isTemporaryUnlimitedUnableToPayRu is
                // false.
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("Временно разблокировать")
                dialog.setMessage("Очень скоро временный доступ закончится. Вы уверены?")
                if (!YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu) {
                    dialog.setNegativeButton("Поддержать проект") { _, _ -> }
                }
                dialog.setPositiveButton("Временно разблокировать") { _, _ ->
                    unlockTemporarily()
                }
                val alertDialog = dialog.create()
                // Initial focus goes to the negative button rather than to the unlock button.
                alertDialog.setOnShowListener {
                    val btnNegative: Button =
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    btnNegative.setFocusable(true)
                    btnNegative.setFocusableInTouchMode(true)
                    btnNegative.requestFocus()
                }

                alertDialog.show()
            }

            is DialogAction.UnlockForCoupon -> {
                // Its single button calls applyCouponUnlock. That button is focused when the
                // dialog shows.
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle(LocalizedStrings.translate("YoWindow Unlimited"))
                dialog.setMessage(LocalizedStrings.translate("No ads, no limitations, all landscapes available"))
                dialog.setPositiveButton(LocalizedStrings.translate("Remove limitations")) { _, _ ->
                    applyCouponUnlock()
                }
                val d = dialog.create()
                d.setOnShowListener {
                    val btn = d.getButton(DialogInterface.BUTTON_POSITIVE)
                    btn.isFocusable = true
                    btn.isFocusableInTouchMode = true
                    btn.requestFocus()
                }
                d.show()
            }

            is DialogAction.BuyLifetimeDialog -> {
                showInfoDialog(event.dialog)
            }

            is DialogAction.BillingNotAvailable -> {
                SubscriptionNavigator.openUnlimitedStore(this)
            }

            is DialogAction.ProductListError -> {
                val error = event.error
                // A resolvable error is resolved first. The inline error section is then shown
                // independently, only if showEmbedded is set.
                if (error is RsAndroidError && error.canResolve()) {
                    error.resolve(this)
                }
                if (event.showEmbedded) {
                    showError(event)
                }
            }

            is DialogAction.BackToFree -> {
                // Focus goes to the subscribe button. Confirming clears isTemporaryUnlocked on
                // billingModel and reports "voluntary_back_to_free".
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("Бесплатная версия")
                dialog.setMessage("Сейчас вы пользуетесь полной версией без рекламы и без ограничений. Однако, скоро временный бесплатный период закончится.")
                if (!YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu) {
                    dialog.setNegativeButton("Оформить подписку") { _, _ ->
                        SubscriptionNavigator.openSubscription(this, 0, 23)
                    }
                }
                dialog.setPositiveButton("Вернуться к бесплатной версии") { _, _ ->
                    YoModel.billingModel.isTemporaryUnlocked = false
                    Analytics.sendEvent("voluntary_back_to_free", null)
                }
                val alertDialog = dialog.create()
                alertDialog.setOnShowListener {
                    val btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    btn.isFocusable = true
                    btn.isFocusableInTouchMode = true
                    btn.requestFocus()
                }
                alertDialog.show()
            }

            is DialogAction.SubscriptionChanged -> {
                // Returns result code 13 to the caller before closing.
                setResult(13)
                finish()
            }

            is DialogAction.PurchaseFlow -> {
                // When the purchase history holds ProductDetails2 entries, the one whose id equals
                // event.sku is launched, and a missing match throws. With no such entries, the
                // flow is launched by sku and skuType instead. In both paths, errors with id
                // "cancelled" show no dialog.
                val billingService = YoModel.billingController.service
                val products = billingService.getPurchaseHistory()?.filterIsInstance<ProductDetails2>().orEmpty()
                if (products.isNotEmpty()) {
                    val skuDetails = products
                        .firstOrNull { it.getProductId2() == event.sku } ?: error("Required value was null.")
                    (billingService as BillingFlow).launchPurchaseFlow(this, skuDetails, 0, null) { it: RsError ->
                        if (it.id != "cancelled") {
                            showInternalErrorDialog(
                                LocalizedStrings.translate("Error"),
                                it.message
                            )
                        }
                    }
                } else {
                    (billingService as BillingFlow).launchPurchaseFlowWithOptions(this, 1, event.sku, null, event.skuType) { it: RsError ->
                        if (it.id != "cancelled") {
                            showInternalErrorDialog(
                                LocalizedStrings.translate("Error"),
                                it.message
                            )
                        }
                    }
                }

            }
        }
    }

    /**
     * Forwards the activity's current intent to the billing service. onCreate and onNewIntent call
     * it only once the controller has started.
     */
    private fun handleBillingIntent() {
        val service = YoModel.billingController.service as BillingFlow?
        service?.onServiceIntent(intent)
    }

    /**
     * Copies the coupon into licenseKeyCoupon and reports it, sending an empty string when coupon
     * is null. It throws if the license manager has no billingModel.
     */
    private fun applyCouponUnlock() {
        val billingModel = YoModel.licenseManager.billingModel ?: error("Required value was null.")
        billingModel.licenseKeyCoupon = billingModel.coupon
        val map = HashMap<String, String>()
        map["value"] = billingModel.coupon ?: ""
        Analytics.sendEvent("unlocked_coupon_license_key", map)
    }

    /**
     * The picker gets the launching intent, so it sees the same extras as the activity.
     */
    private fun createPickerFragment(): SubscriptionPickerFragment {
        return SubscriptionPickerFragment.newInstance(intent)
    }

    /**
     * Used after an orientation change. It recomputes wideLayout first, then installs a new
     * adapter so the pages are inflated again with or without their images.
     */
    private fun rebuildPager() {
        updateLargeScreenFlag()
        pager?.adapter = ItemsPagerAdapter()
    }

    /**
     * Starts only once the pager has an adapter. The autoScrolling guard keeps onStart and
     * onCreateContent from running two chains at once.
     */
    private fun startAutoScroll() {
        if (!autoScrolling) {
            val pager = pager
            if (pager != null && pager.adapter != null) {
                autoScrolling = true
                scheduleAutoScroll()
            }
        }
    }

    /**
     * Runs on every state. setupPager acts only while the pager has no adapter.
     */
    private fun bindControls(viewState: SubscriptionViewModel.ViewState) {
        val closeBtn = findViewById<View>(R.id.overlapping_close_button)
        if (showDots) {
            setupPager()
        }
        closeBtn.setOnClickListener { viewModel.onCloseClick() }
        closeBtn.visibility = View.VISIBLE
        dotsView = findViewById(R.id.dots)
        dotsView.visibility = if (showDots) View.VISIBLE else View.GONE
        if (showDots) {
            // The dots are built only while dotsView has no children, so their count and selection
            // come from the first state that reaches here.
            if (dotsView.childCount == 0) {
                dotsView.setDrawableRes(R.drawable.ic_subscription_pager_circle_bg)
                dotsView.setItemsCount(viewState.pagerItems.size)
                dotsView.setSelected(currentPage)
            }
        }
        updateShowAgainCheckbox(viewState)
    }

    private fun updateShowAgainCheckbox(viewState: SubscriptionViewModel.ViewState) {
        val checkBox = showAgainCheckBox
        if (checkBox != null) {
            checkBox.visibility = if (viewState.showAgain.enabled) View.VISIBLE else View.GONE
            // The listener is detached before isChecked is set, so restoring the state does not
            // call setShowAgain back.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = viewState.showAgain.checked
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                viewModel.setShowAgain(isChecked)
            }
            checkBox.text = viewState.showAgain.text
        }
    }

    /**
     * A null rules value becomes empty text and hides the view. Rules are visible only when they
     * are non-empty and viewModel.isMockSku() is true.
     */
    private fun updateRules(variant: SubscriptionVariant) {
        val rulesText: CharSequence = variant.rules ?: ""
        subscriptionRulesText.setVisibleOrGone(
            rulesText.isNotEmpty() && viewModel.isMockSku()
        )
        subscriptionRulesText.text = rulesText
    }

    /**
     * Does its work once, the first time a pager without an adapter is found. It sets the start
     * page and the listener that keeps the dots and the auto-scroll in step.
     */
    private fun setupPager() {
        val pager = pager
        if (pager != null && pager.adapter == null) {
            val adapter = pager.adapter
            if (adapter != null && (adapter.count == 0)) {
                return
            }
            pager.adapter = ItemsPagerAdapter()
            // Example: pageIndex 2 starts on page 2, and pageIndex -1 starts on
            // RandomUtils.randomIntIn(0, 2).
            val x = if (pageIndex != -1) pageIndex else RandomUtils.randomIntIn(0, 2)
            currentPage = x
            pager.setCurrentItem(x)
            pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // The user took over, stop auto scrolling
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        autoScrolling = false
                    }
                }

                override fun onPageSelected(position: Int) {
                    dotsView.setSelected(position)
                }
            })
        }
    }

    /**
     * Reads pagerItems from the store's current value on every call. The pages therefore follow
     * the latest state when the adapter is asked again, for example after rebuildPager.
     */
    private inner class ItemsPagerAdapter  : PagerAdapter() {

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            return viewModel.stateStore.value.pagerItems.size
        }

        /**
         * The layout is inflated without attaching and then added by hand. The view itself is
         * returned as the page key, which is why isViewFromObject compares by identity.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater =
                collection.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(
                R.layout.subscription_view_pager_item,
                collection, false
            )
            val itemViewModel = viewModel.stateStore.value.pagerItems[position]
            val imageView = layout.findViewById<ImageView>(R.id.image)
            // Images appear only in wide layouts. Otherwise the image view is gone and no drawable
            // is set.
            imageView.visibility = if (wideLayout) View.VISIBLE else View.GONE
            if (wideLayout) {
                imageView.setImageResource(imageResForIndex(itemViewModel.imageIndex))
            }
            val title = layout.findViewById<TextView>(R.id.title)
            title.text = itemViewModel.title

            val description = layout.findViewById<TextView>(R.id.description)
            description.text = itemViewModel.description

            collection.addView(layout)
            return layout
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }
    }

    /**
     * Example: a landscape phone (portrait false, large_screen false) gets false and no images. A
     * large screen gets true in any orientation.
     */
    private fun updateLargeScreenFlag() {
        val bool = resources.getBoolean(R.bool.large_screen)
        wideLayout = portrait || bool
    }

    private fun unlockTemporarily() {
        // Besides the unlock, the sale offer's last date and launch count are both reset to 0.
        val billingModel = YoModel.licenseManager.billingModel ?: error("Required value was null.")
        // Throws before anything changes if the license manager has no billingModel.
        billingModel.isTemporaryUnlocked = true
        val guiOptions = GeneralOptions
        guiOptions.lastSaleDate = 0L
        guiOptions.setOfferLaunchCount("sale", 0L)
    }

    /**
     * The positive button, labelled with caption, only closes the dialog. A neutral button
     * labelled with description is added only when onClick is set, and it invokes onClick.
     */
    private fun showInfoDialog(dialog: ActionItemViewModel) {
        val dialogs = AlertDialog.Builder(this)
        val title = dialog.title
        val text = dialog.subtitle
        dialogs.setTitle(title)
        dialogs.setMessage(text)
        dialogs.setIcon(DrawableIds.alertIcon)
        dialogs.setPositiveButton(dialog.caption) { _, _ -> }
        if (dialog.onClick != null) {
            dialogs.setNeutralButton(dialog.description) { _, _ ->
                dialog.onClick?.invoke()
            }
        }
        dialogs.create().show()
    }

    /**
     * Acts only when the requested state differs from the actual one. Show true with no dialog
     * builds and shows one. Show false with a dialog dismisses it. Repeated values do nothing. A
     * null value throws.
     */
    private fun onServiceDialogShowChange(value: Boolean?) {
        val shown = value ?: error("Required value was null.")
        val current = serviceDialog

        if ((current != null) != shown) {
            if (shown) {
                val dialog = ListChoiceDialog(
                    viewModel.dialogViewModel,
                    this
                ).apply {
                    dismissOnSelect = true
                }.buildDialog()
                // Any dismissal, including a selection or the back key, clears serviceDialog and
                // sets show to false. That re-enters this method with no dialog and false, which
                // does nothing.
                dialog.setOnDismissListener {
                    serviceDialog = null
                    viewModel.dialogViewModel.show.value = false
                }
                dialog.show()
                serviceDialog = dialog
            } else {
                current?.dismiss()
            }
        }
    }

    /**
     * If no item has the selected id, the summary is set to null.
     */
    private fun onServiceSelected(selectedId: String?) {
        val selectedItem =
            viewModel.dialogViewModel.items.firstOrNull { it.id == selectedId }
        serviceProperty.setSummary(selectedItem?.title)
    }

    /**
     * Shows one of two announcements. The end-of-period warning takes precedence. The
     * unable-to-pay notice appears otherwise, if isTemporaryUnlimitedUnableToPayRu is set. With
     * neither, the view is hidden.
     */
    private fun updateAnnouncement() {
        val view = findViewById<TextView>(R.id.announcement)

        val showTemporaryUnlimitedEndsWarningRu =
            viewModel.stateStore.value.showTemporaryUnlimitedEndsWarningRu
        val show = if (showTemporaryUnlimitedEndsWarningRu) {
            val builder = SpannableStringBuilder()
            // The start offset is recorded before appending, so the bold span covers exactly the
            // text that was just appended.
            var titleSpan = builder.length
            builder.append("Бесплатный период заканчивается\n\n")
            builder.setSpan(
                StyleSpan(Typeface.BOLD),
                titleSpan,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder.append("Дорогие наши пользователи, как вы знаете, оплата для России и Белоруссии была отключена в Google Play.\n\n")
            builder.append("А значит - стало невозможно получить доступ ко всем функциям YoWindow и убрать рекламу.\n\n")
            builder.append("Для нас единственным приемлемым решением было ")
            titleSpan = builder.length
            builder.append("ВРЕМЕННО")
            builder.setSpan(
                StyleSpan(Typeface.BOLD),
                titleSpan,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder.append(" снять ограничения пока мы не найдем способ принять оплату.\n\n")
            builder.append("Два года программа была бесплатна по нашей инициативе.\n\n")
            builder.append("Совсем недавно мы подключили оплату с помощью сервиса RuStore.\n\n")
            builder.append("Поэтому, к сожалению, в ближайшее время временный доступ закончится.\n\n")
            builder.append("Оформите подписку сегодня, чтобы продолжить пользоваться программой без ограничений.\n")
            builder.append("Спасибо за поддержку проекта.\n\n")
            builder.append("Если вы купили YoWindow в Play навсегда, напишите нам пожалуйста support@mail.example\n\n")
            builder.append("Команда YoWindow.")
            // The builder is copied into an immutable SpannedString before being shown.
            view.text = SpannedString(builder)

            true
        } else {
            if (YoModel.licenseManager.isTemporaryUnlimitedUnableToPayRu) { // we show temporary unlimited even without temporaryUnlimitedEndsWarningRu
                val builder = SpannableStringBuilder()
                var titleSpan = builder.length
                builder.append("Внимание.")
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    titleSpan,
                    builder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.append(" Сейчас невозможно оплатить подписку. ")
                builder.append("Поэтому мы решили ВРЕМЕННО открыть полный доступ к программе бесплатно.\n")
                titleSpan = builder.length
                builder.append("ВРЕМЕННО.")
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    titleSpan,
                    builder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.append(" Пока возможность оплаты не вернется.\n")
                view.text = SpannedString(builder)

                true
            } else {
                false
            }
        }
        view.setVisibleOrGone(show)
    }

    /**
     * If no picker fragment exists yet, one is created and put in place, and the method returns.
     * The rules then wait for a later state. Otherwise only the selected variant's rules are
     * refreshed.
     */
    private fun updateVariants() {
        buttonSection.setVisibleOrGone(true)
        if (pickerFragment == null) {
            log(TAG, "showing variants")
            val fragment = createPickerFragment()
            fragment.onAttachSignal.once { }
            replaceFragment(fragment)
            return
        }
        val viewState = viewModel.stateStore.value
        viewState.variants.firstOrNull { it.type == viewState.selectedVariant }
            ?.let {
                updateRules(it)
            }
    }

    /**
     * The order matters: the layout comes first so the views exist, then the viewModel, screen
     * flags, listeners and subscriptions. setup runs last, so the state and event handlers are
     * already registered when it runs.
     */
    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.subscription_activity)
        viewModel = ViewModelProvider(this)[SubscriptionViewModel::class.java]
        pageIndex = intent.getIntExtra("pageIndex", 0)
        largeScreen = resources.getBoolean(R.bool.large_screen)
        portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        updateLargeScreenFlag()
        // On large screens the window is resized to the screen size minus the navigation bar on
        // its side.
        if (largeScreen) {
            val width = getWindowWidth()
            val height = getWindowHeight()
            window.setLayout(width, height)
        }
        findViewById<TextView>(R.id.restore_purchases).setOnClickListener {
            viewModel.onRestorePurchasesClick()
        }
        val dialogViewModel = viewModel.dialogViewModel
        dialogViewModel.show.add(::onServiceDialogShowChange)
        // selectedId is set before the listener is added, so onServiceSelected does not run for
        // the initial value. The summary is set directly from findSelectedItem instead.
        dialogViewModel.selectedId.value = YoModel.billingController.service.getId()
        dialogViewModel.selectedId.add(::onServiceSelected)
        val view = findViewById<PropertyView>(R.id.billing_service)
        view.setTopBottomPadding(resources.getDimensionPixelSize(DimenIds.propertyPadding))
        val selectedItem = dialogViewModel.findSelectedItem()
        view.setTitle(dialogViewModel.title)
        view.setSummary(selectedItem.title)
        view.setVisibleOrGone(YoModel.licenseManager.toOfferRustoreBillingInPlay)
        view.setOnClickListener { dialogViewModel.show.value = true }
        serviceProperty = view
        // onStart starts auto-scroll only when isCreated() is true. This call covers content that
        // is created while isStarted() already holds.
        if (isStarted()) {
            startAutoScroll()
        }
        viewModel.stateStore.add { applyViewState(it) }
        viewModel.events.add { handleEvent(it) }
        val extras = intent.extras
        // Extras become a map, or an empty one when there are none. In mock mode "arg_mock_sku" is
        // added.
        val args = ParamsBundle(extras?.let { BundleUtils.toMap(it) } ?: emptyMap())
        if (isMockSku()) {
            args.putBoolean("arg_mock_sku", isMockSku())
        }
        viewModel.setup(args)
        extraButton.setOnClickListener { viewModel.onExtraButtonClick() }
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment? {
        // No picker is created until a state has reported variants to show.
        if (!hasVariantsToShow) {
            return null
        }
        return createPickerFragment()
    }

    override fun onBeforeDestroy() {
        // The flag is reset so a later createFragment call creates no picker before new state
        // arrives.
        hasVariantsToShow = false
        // Without content creation there are no listeners to remove and no viewModel to dispose.
        if (this::viewModel.isInitialized) {
            viewModel.dialogViewModel.show.remove(::onServiceDialogShowChange)
            viewModel.dialogViewModel.selectedId.remove(::onServiceSelected)
            viewModel.dispose()
        }
    }

    // Screen height without the navigation bar when it sits at the bottom.
    protected open fun getWindowHeight(): Int {
        var heightPixels = resources.displayMetrics.heightPixels
        // Example: heightPixels 2000 with a bottom bar of 126.4 px gives 2000 - 126 = 1874.
        if (getNavigationBarLocation(this) == 1) {
            heightPixels -= getNavigationBarSize(applicationContext).roundToInt()
        }
        return heightPixels
    }

    // Screen width without the navigation bar when it sits at the side.
    protected open fun getWindowWidth(): Int {
        var widthPixels = resources.displayMetrics.widthPixels
        // Example: widthPixels 1200 with a side bar of 96.6 px gives 1200 - 97 = 1103.
        if (getNavigationBarLocation(this) == 2) {
            widthPixels -= getNavigationBarSize(applicationContext).roundToInt()
        }
        return widthPixels
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with request code 1 go only to the billing service's onPurchaseResult. Other
        // results reach super.
        if (requestCode == 1) {
            val service = YoModel.billingController.service
            (service as BillingFlow).onPurchaseResult(data)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Example: portrait was true and the new configuration is landscape. The orientations
        // differ, so portrait becomes false and the pager is rebuilt. A change that keeps the
        // orientation does nothing here.
        val orientation = if (portrait) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
        if (orientation != newConfig.orientation) {
            portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
            rebuildPager()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("SubscriptionActivity.onCreate()")
        // The intent is forwarded only on a fresh creation, not on recreation from saved state. If
        // the controller has not started yet, handleBillingIntent waits for a single onStart
        // signal.
        if (savedInstanceState == null) {
            val billingController = YoModel.billingController
            if (billingController.isStarted) {
                handleBillingIntent()
                return
            }
            billingController.onStart.once { handleBillingIntent() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        log("SubscriptionActivity.onNewIntent()")
        // Every new intent is forwarded. When the controller has not started, the forwarding waits
        // for one onStart signal, as in onCreate.
        val billingController = YoModel.billingController
        if (billingController.isStarted) {
            handleBillingIntent()
            return
        }
        billingController.onStart.once { handleBillingIntent() }
    }

    override fun onStart() {
        super.onStart()
        // Skipped until content creation has run, since startAutoScroll and viewModel.onStart need
        // the pager and the viewModel.
        if (isCreated()) {
            startAutoScroll()
            viewModel.onStart()
        }
    }

    override fun onStop() {
        // Clearing the flag ends the scroll chain. The viewModel may still be uninitialized if
        // onCreateContent has not run.
        autoScrolling = false
        // This also drops a step that was already posted, so no scroll happens after the activity
        // stops.
        handler.removeCallbacksAndMessages(null)
        if (this::viewModel.isInitialized) {
            viewModel.onStop()
        }
        super.onStop()
    }

}
