/*
 * Shows the subscription variants held by an activity-scoped SubscriptionViewModel as one inflated
 * row per variant, with a coupon field and a purchase button below them. Each read goes through
 * viewModel.stateStore.value. An observer is added in onViewCreated and removed in onDestroyView,
 * and it calls updateUi on every state change. updateUi rebuilds rows when the count changes,
 * fills them, marks the selection and sets coupon and button state. Clicks on a row or its radio
 * report the choice through onVariantSelected and mirror it locally. onCreate must assign
 * viewModel and onCreateContentView must assign rootView before the getters that depend on them
 * are used.
 */
package yo.activity.subscription

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import rs.lib.AppLog
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.ui.YoFragment
import yo.ui.subscription.SubscriptionPeriod
import yo.ui.subscription.SubscriptionVariant
import yo.ui.subscription.SubscriptionViewModel

class SubscriptionPickerFragment: YoFragment() {
    /**
     * Assigned in onCreate; every other method reads state through it.
     */
    private lateinit var viewModel: SubscriptionViewModel
    private lateinit var rootView: ViewGroup
    /**
     * Filled only by bindVariantView, one entry per row whose radio_container holds a RadioButton;
     * cleared together with variantViews in populateVariants.
     */
    private val radioButtons = ArrayList<RadioButton>()
    /**
     * Index i is the row built for state.variants[i] at the last populateVariants call.
     */
    private val variantViews = ArrayList<View>()
    /**
     * Kept as a field so the same lambda instance can be passed to remove in onDestroyView.
     */
    private val viewModelObserver: (SubscriptionViewModel.ViewState) -> Unit = { updateUi() }

    companion object {
        /**
         * The intent extras become the fragment arguments, which is where isSaleMode reads
         * "saleMode".
         */
        fun newInstance(intent: Intent): SubscriptionPickerFragment {
            val result = SubscriptionPickerFragment()
            result.arguments = intent.extras
            return result
        }
    }

    /**
     * With no selection this falls back to index 0. For variants [MONTH, YEAR] with YEAR selected,
     * indexOfFirst gives 1.
     */
    private val selectedVariant: SubscriptionVariant get() {
        val state = viewModel.stateStore.value
        val selected = state.selectedVariant
        val selectedIndex = if (selected == null) 0 else state.variants.indexOfFirst { it.type == selected }
        return state.variants[selectedIndex]
    }

    /**
     * Looks up through the fragment's view, so it yields null whenever view is null.
     */
    private val couponField: EditText? get() = view?.findViewById(R.id.coupon)

    /**
     * Both lookups go through rootView, so they may only run after onCreateContentView has
     * assigned it.
     */
    private val purchaseButton get() = rootView.findViewById<Button>(R.id.button)

    private val variantsContainer get() = rootView.findViewById<ViewGroup>(R.id.variants)

    init {
        logTag = "SubscriptionPickerFragment"
    }

    private fun selectVariant(variant: SubscriptionVariant) {
        viewModel.onVariantSelected(variant)
    }

    private fun applyHighlightedTextSizes(view: View) {
        val topTextSize = resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_top_text_size)
        val bottomTextSize = resources.getDimensionPixelSize(R.dimen.subscription_variant_highlighted_bottom_text_size)

        val durationTextView = view.findViewById<TextView>(R.id.duration)
        durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize.toFloat())
        val priceTextView = view.findViewById<TextView>(R.id.price)
        priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize.toFloat())
        val summaryTextView = view.findViewById<TextView>(R.id.summary)
        summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize.toFloat())
    }

    private val isSaleMode: Boolean get() = arguments?.getBoolean("saleMode", false) ?: false

    private fun applyCoupon() {
        // The billing model's coupon is set first so the value is already in place when
        // onApplyCoupon runs.
        YoModel.billingModel.coupon = couponField?.text.toString()
        viewModel.onApplyCoupon()
    }

    /**
     * The click handlers capture the variants list as it was when the row was bound, so they index
     * into that snapshot.
     */
    private fun bindVariantView(view: View) {
        val variants = viewModel.stateStore.value.variants
        val radioContainer = view.findViewById<ViewGroup>(R.id.radio_container)
        if (radioContainer != null) {
            val radioButton = radioContainer.children.firstOrNull { it is RadioButton }
            if (radioButton != null) {
                // The check narrows radioButton to RadioButton for the smart cast; firstOrNull
                // already guarantees the type.
                check(radioButton is RadioButton)
                radioButton.setOnClickListener { onRadioClick(radioButton, variants, view, it) }
                radioButtons.add(radioButton)
            }
        }
        view.setOnClickListener { onVariantClick(view, variants, it) }

        variantViews.add(view)
    }

    /**
     * Checks only the clicked radio and selects the variant at its position, then marks as
     * selected just the row that contains it.
     */
    private fun onRadioClick(radio: View, variants: List<SubscriptionVariant>, container: View, it: View) {
        for ((i, radioButton) in radioButtons.withIndex()) {
            val isChecked = radioButton == radio
            radioButton.isChecked = isChecked
            if (isChecked) {
                selectVariant(variants[i])
            }
        }

        for (variantView in variantViews) {
            variantView.isSelected = variantView == container
        }
    }

    private fun onVariantClick(view: View, variants: List<SubscriptionVariant>, it: View) {
        // Stays 0 when the clicked view is not in variantViews, which checks the first radio.
        var index = 0
        for ((i, variantView) in variantViews.withIndex()) {
            val isChecked = variantView == view
            variantView.isSelected = isChecked
            if (isChecked) {
                index = i
                selectVariant(variants[i])
            }
        }

        for ((i, radioButton) in radioButtons.withIndex()) {
            radioButton.isChecked = index == i
        }
    }

    /**
     * The summary is hidden when empty. The old price is shown struck through only when it is
     * non-empty and the row layout has an old_price view.
     */
    private fun fillVariantView(view: View, variant: SubscriptionVariant) {
        view.findViewById<TextView>(R.id.duration).text = variant.duration
        view.findViewById<TextView>(R.id.price).text = variant.price
        val summaryView = view.findViewById<TextView>(R.id.summary)
        summaryView.text = variant.summary
        summaryView.setVisibleOrGone(summaryView.text != "")

        val isOldPriceVisible = variant.oldPrice.isNotEmpty()
        val oldPriceView = view.findViewById<TextView>(R.id.old_price)
        if (oldPriceView != null) {
            oldPriceView.setVisibleOrGone(isOldPriceVisible)
            if (isOldPriceVisible) {
                oldPriceView.text = variant.oldPrice
                oldPriceView.paintFlags = oldPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }

        view.isEnabled = view.isEnabled
    }

    private fun updateUi() {
        val purchaseAvailable = viewModel.isPurchaseAvailable()
        val variantsVisibility = if (purchaseAvailable) View.VISIBLE else View.GONE

        // Rows are rebuilt first so that selectCurrentVariant below finds one view per variant.
        if (variantViews.size != viewModel.stateStore.value.variants.size) {
            populateVariants()
        }

        if (viewModel.isPurchaseAvailable()) {
            selectCurrentVariant()
        }

        // The selection is reported only when the container's visibility actually changes. Because
        // the container starts GONE, this fires once when purchase first becomes available, not on
        // every state update.
        if (variantsContainer.visibility != variantsVisibility) {
            variantsContainer.visibility = variantsVisibility

            if (viewModel.isPurchaseAvailable()) {
                viewModel.onVariantSelected(selectedVariant)
            }
        }

        // A null coupon state leaves the coupon group, button text and hint as they were.
        val couponState = viewModel.stateStore.value.coupon
        if (couponState != null) {
            val couponGroup = rootView.findViewById<ViewGroup>(R.id.coupon_group)
            val couponGroupVisibility = couponState.visible && viewModel.isPurchaseAvailable()
            couponGroup.setVisibleOrGone(couponGroupVisibility)
            rootView.findViewById<TextView>(R.id.apply_coupon).text = couponState.applyButton
            couponField?.hint = couponState.hint
        }

        val buttonState = viewModel.stateStore.value.buyButton
        purchaseButton.text = buttonState?.text
        purchaseButton.setVisibleOrGone(buttonState != null && buttonState.enabled)
        purchaseButton.isEnabled = buttonState != null && buttonState.visible
    }

    private fun populateVariants() {
        val variants = viewModel.stateStore.value.variants
        AppLog.logTagged(logTag, "showVariants: count=${variants.size}")

        // the yearly variant is highlighted
        val highlightedVariantIndex = variants.indexOfFirst { it.type == SubscriptionPeriod.YEAR }

        // All three are cleared together so the lists stay index-aligned with the new rows.
        radioButtons.clear()
        variantViews.clear()
        variantsContainer.removeAllViews()
        val context = requireActivity()
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for ((index, _) in variants.withIndex()) {
            val layout = when {
                // A single variant needs no radio, so it gets the plain layout; two or more use
                // the layout with a radio.
                variants.size == 1 -> R.layout.subscription_variant_layout
                else -> R.layout.subscription_variant_layout_with_radio
            }
            // rootView is passed only for layout params (attach is false); the row is attached to
            // variantsContainer below.
            val variantView: View = layoutInflater.inflate(layout, rootView, false)
            bindVariantView(variantView)
            if (highlightedVariantIndex == index && !isSaleMode) {
                applyHighlightedTextSizes(variantView)
            }
            variantsContainer.addView(variantView)
        }
    }

    /**
     * Fills every row from the current state, then checks and selects the row for
     * state.selectedVariant. A null selection means 0, and a type not in the list gives -1, in
     * which case nothing is marked.
     */
    private fun selectCurrentVariant() {
        if (variantViews.size == 0) return
        val state = viewModel.stateStore.value
        for ((pos, variant) in state.variants.withIndex()) {
            val variantView = variantViews[pos]
            fillVariantView(variantView, variant)
        }

        val selectedIndex = state.selectedVariant?.let { selectedVariant ->
            state.variants.indexOfFirst { it.type == selectedVariant }
        } ?: 0

        if (selectedIndex >= 0) {
            // The single-variant layout is built without a radio, so radioButtons may be empty.
            if (radioButtons.isNotEmpty()) {
                val radioButton = radioButtons[selectedIndex]
                radioButton.isChecked = true
            }
            val variantView = variantViews[selectedIndex]
            for (view in variantViews) {
                view.isSelected = view == variantView
            }
        }
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Assigned before anything else because purchaseButton and variantsContainer look up their
        // views through rootView.
        rootView = inflater.inflate(R.layout.subscription_picker_fragment, container, false) as ViewGroup
        // Starts hidden so that updateUi sees a visibility change and reports the initial
        // selection.
        variantsContainer.visibility = View.GONE

        purchaseButton.setOnClickListener { viewModel.onButtonClick() }

        populateVariants()

        updateUi()

        // Returning false leaves the IME's default handling of the action in place after the
        // coupon is applied.
        couponField?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyCoupon()
            }
            false
        }

        rootView.findViewById<TextView>(R.id.apply_coupon).setOnClickListener { applyCoupon() }

        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so every fragment of that activity shares this instance and its
        // stateStore.
        viewModel = ViewModelProvider(requireActivity()).get(SubscriptionViewModel::class.java)
    }

    override fun onDestroyView() {
        viewModel.stateStore.remove(viewModelObserver)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // updateUi runs right after subscribing so the UI reflects state that changed before the
        // observer was added.
        viewModel.stateStore.add(viewModelObserver)
        updateUi()
    }

    override fun canKeepFragment(): Boolean = false
}
