/*
 * Location search screen: an editor with back, clear and voice buttons, sections for progress,
 * error, no results and hints, a geolocation button, and a RecyclerView of suggestions. bind must
 * run first, because it wires all listeners, assigns the geolocation model, creates the banner
 * controller and sets the default state. The state setter and showItems depend on what bind sets.
 * User actions go out through the public signals, and the owner drives the view back through
 * showItems, showError, showNoResults and the notify methods. release removes every listener,
 * disposes ads and then resets the view. Most entry points assert the expected thread.
 */
package yo.location.ui.mp.search.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import rs.core.CoreConfig
import rs.core.android.assertTrue
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.util.ThreadUtil
import rs.lib.AppLog
import rs.lib.event.ValueEvent

import yo.lib.ad.NativeBannerViewController
import yo.location.ui.mp.IconIds
import yo.location.ui.mp.search.CurrentLocationController
import yo.location.ui.mp.search.LocationSearchController
import yo.os.resources.BoolIds
import yo.os.resources.DimenIds
import yo.ui.view.EditTextWithBackListener

class LocationSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    /**
     * Signals fired toward the owner for back, each editor text change (carrying the new text),
     * voice, clear and retry; release removes all their listeners.
     */
    @JvmField
    var backClickEvent = UnitSignal()
    @JvmField
    var queryChangedEvent = FunctionSignal<String>()
    @JvmField
    var voiceClickEvent = UnitSignal()
    @JvmField
    var clearEvent = UnitSignal()
    @JvmField
    var retryClickEvent = UnitSignal()

    private var attached = false
    /**
     * Created in bind; showItems requires it through checkNotNull, and release disposes it.
     */
    private var bannerController: NativeBannerViewController? = null
    /**
     * A flag for whether the soft keyboard is taken to be shown. showKeyboardRunnable and editor
     * clicks set it true; hideKeyboard and the IME back key set it false. The input method itself
     * is never queried.
     */
    private val keyboardVisible = ValueEvent(false)
    private val itemCallback = SearchEvents()
    private var voiceEnabled = false
    private var ignoreFocus = false
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Assigned in bind from controller.callbacks; the state setter and release read it, so both
     * throw if used before bind.
     */
    lateinit var geoLocationButtonModel: CurrentLocationController

    val isAttached: Boolean
        get() = attached

    val searchViewItemCallback: SearchEvents
        get() = itemCallback

    fun getKeyboardVisible() = keyboardVisible

    /**
     * The setter copies the hint straight into the editor, so it can only be set once the layout
     * is inflated.
     */
    var editorHint: String? = null
        set(hint) {
            field = hint
            editor.setHint(hint)
        }
    var personalizedAdsEnabled: Boolean = false
    var state: LocationSearchController.State = LocationSearchController.State.STATE_NOT_SET
        set(state) {
            // Rejects STATE_NOT_SET. Setting the current value again returns early and also skips
            // the geolocation refresh at the end.
            ThreadUtil.assertThread()
            assertTrue(state != LocationSearchController.State.STATE_NOT_SET, "Invalid state")
            if (field == state) return
            // Each handled state hides suggestions and hint and shows at most one of the error,
            // progress and no-results sections. For example, STATE_ERROR leaves only errorSection
            // and separator visible, and STATE_DEFAULT hides the separator too.
            when (state) {
                LocationSearchController.State.STATE_DEFAULT -> {
                    errorSection.visibility = View.GONE
                    progressSection.visibility = View.GONE
                    noResultsSection.visibility = View.GONE
                    suggestionsSection.visibility = View.GONE
                    hintSection.visibility = View.GONE
                    separator.visibility = View.GONE
                }
                LocationSearchController.State.STATE_PROGRESS -> {
                    errorSection.visibility = View.GONE
                    progressSection.visibility = View.VISIBLE
                    noResultsSection.visibility = View.GONE
                    suggestionsSection.visibility = View.GONE
                    hintSection.visibility = View.GONE
                    separator.visibility = View.VISIBLE
                }
                LocationSearchController.State.STATE_ERROR -> {
                    errorSection.visibility = View.VISIBLE
                    progressSection.visibility = View.GONE
                    noResultsSection.visibility = View.GONE
                    suggestionsSection.visibility = View.GONE
                    hintSection.visibility = View.GONE
                    separator.visibility = View.VISIBLE
                }
                LocationSearchController.State.STATE_NO_RESULTS -> {
                    errorSection.visibility = View.GONE
                    progressSection.visibility = View.GONE
                    noResultsSection.visibility = View.VISIBLE
                    suggestionsSection.visibility = View.GONE
                    hintSection.visibility = View.GONE
                    separator.visibility = View.VISIBLE
                }
                // Changes no visibility; only the stored state and the geolocation button are
                // updated.
                LocationSearchController.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {
                }
                else -> throw IllegalArgumentException("Unknown state $state")
            }
            field = state
            // The button is refreshed after every real state change.
            updateGeoLocationButton(geoLocationButtonModel)
        }

    /**
     * Each view property calls findViewById on every access instead of caching, so it works only
     * after the layout with these ids is inflated.
     */
    private val backButton: ImageButton
        get() = findViewById(IconIds.backButton)

    private val clearButton: View
        get() = findViewById(IconIds.clearButton)

    private val voiceButton: View
        get() = findViewById(IconIds.voiceButton)

    private val editor: EditTextWithBackListener
        get() = findViewById(IconIds.editor)

    private val progressSection: View
        get() = findViewById(IconIds.progressSection)

    private val suggestionsSection: View
        get() = findViewById(IconIds.suggestionsSection)

    /**
     * Found inside suggestionsSection, so it is only seen while that section is visible.
     */
    val geoLocationButton: Button
        get() = suggestionsSection.findViewById(IconIds.geoLocationButton)

    private val noResultsMessage: TextView
        get() = noResultsSection.findViewById(IconIds.noResultsMessage)

    private val noResultsSection: View
        get() = findViewById(IconIds.noResultsSection)

    private val errorMessage: TextView
        get() = findViewById(IconIds.errorMessage)

    private val errorSection: View
        get() = findViewById(IconIds.errorSection)

    private val hintSection: View
        get() = findViewById(IconIds.hintSection)

    private val separator: View
        get() = findViewById(IconIds.separator)

    private val suggestionList: RecyclerView
        get() = findViewById(IconIds.suggestionList)

    /**
     * Returns -1 before the first showItems sets an adapter; otherwise returns the adapter's
     * count.
     */
    val itemCount: Int
        get() {
            val adapter = suggestionList.adapter
            if (adapter != null) {
                return adapter.itemCount
            }
            return -1
        }

    /**
     * Runs 100 ms after showKeyboard. It sets the flag right after asking the input method,
     * without waiting for the keyboard to appear.
     */
    private val showKeyboardRunnable = Runnable {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        keyboardVisible.value = true
    }

    /**
     * Notify item was inserted at index
     *
     * @param index position
     */
    fun notifyItemInsertedAt(index: Int) {
        // A negative index falls back to a full refresh. For example, -1 calls
        // notifyDataSetChanged, while 2 calls notifyItemInserted(2).
        if (index >= 0) {
            val adapter = suggestionList.adapter
            if (adapter != null) {
                adapter.notifyItemInserted(index)
            }
        } else {
            val adapter = suggestionList.adapter
            if (adapter != null) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Like the other notify methods, this only tells the adapter. The list passed to showItems
     * must already reflect the move, because the adapter reads that same list.
     */
    fun swapItems(from: Int, to: Int) {
        AppLog.logFormattedTagged("LocationSearchView", "swapItems: %d -> %d", from, to)
        val adapter = suggestionList.adapter
        if (adapter != null) {
            adapter.notifyItemMoved(from, to)
        }
    }

    /**
     * Remove item from shown items
     *
     * @param index position
     */
    fun removeItem(index: Int) {
        val adapter = suggestionList.adapter
        if (adapter != null) {
            adapter.notifyItemRemoved(index)
        }
    }

    /**
     * Reset to initial state
     */
    fun reset() {
        ThreadUtil.assertThread()
        // Hides the keyboard by force, then clears the text. Through textWatcher, the clear fires
        // queryChangedEvent with an empty string. The view then returns to STATE_DEFAULT with
        // suggestions hidden and the buttons restored.
        hideKeyboard(true)
        editor.setText("")
        state = LocationSearchController.State.STATE_DEFAULT
        suggestionsSection.visibility = View.GONE
        separator.visibility = View.GONE
        restoreButtons()
    }

    fun showError(errorMessage: String?) {
        ThreadUtil.assertThread()
        // The text is set before the state switch makes errorSection visible.
        this.errorMessage.text = errorMessage
        state = LocationSearchController.State.STATE_ERROR
    }

    fun showHint(text: String?) {
        // Shown whatever the state is; the next text change hides it again in textWatcher.
        hintSection.visibility = View.VISIBLE
        (hintSection.findViewById<TextView>(IconIds.hintText)).text = text
    }

    fun showItems(aItems: List<*>) {
        AppLog.logFormattedTagged("LocationSearchView", "showItems: count=%d", aItems.size)
        ThreadUtil.assertThread()
        // Wraps the caller's list without copying, so later notify calls reflect the caller's own
        // edits to that list.
        class ItemsSource(private val aItems: List<*>) : ItemsProvider {
            override fun getItems(): List<*> {
                return aItems
            }
        }

        // Builds a new adapter on every call. If bind has not created bannerController,
        // checkNotNull throws.
        val adapter = SearchAdapter(searchViewItemCallback, checkNotNull(bannerController), ItemsSource(aItems))
        // The adapter calls this with a view holder. It starts a drag through the attached
        // ItemTouchHelper, when there is one, and schedules the elevation 100 ms later.
        adapter.bindListener = { viewHolder ->
            itemTouchHelper?.startDrag(viewHolder)
            // elevate the dragged item after a short delay
            handler.postDelayed({ (viewHolder as BaseItemViewHolder).setElevated(true) }, 100)
        }
        suggestionList.adapter = adapter
        suggestionsSection.visibility = View.VISIBLE
        separator.visibility = View.VISIBLE
    }

    fun showKeyboard() {
        ThreadUtil.assertThread()
        log("LocationSearchView", "showKeyboard:")
        // keyboardVisible becomes true only when the delayed runnable actually runs, not at this
        // call.
        editor.postDelayed(showKeyboardRunnable, 100)
    }

    fun showNoResults(noResultsMessage: String?) {
        ThreadUtil.assertThread()
        this.noResultsMessage.text = noResultsMessage
        state = LocationSearchController.State.STATE_NO_RESULTS
    }

    /**
     * Buttons are restored first. setText("") then goes through textWatcher, which restores them
     * again and fires queryChangedEvent with empty text.
     */
    private fun clearEditor() {
        restoreButtons()
        editor.setText("")
    }

    private fun showClearButton() {
        voiceButton.visibility = View.GONE
        clearButton.visibility = View.VISIBLE
    }

    private fun showVoiceButton() {
        voiceButton.visibility = View.VISIBLE
        clearButton.visibility = View.GONE
    }

    private fun restoreButtons() {
        // The voice button comes back only after setVoiceEnabled(true); the clear button is always
        // hidden here.
        voiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
        clearButton.visibility = View.GONE
    }

    fun updateGeoLocationButton(model: CurrentLocationController) {
        geoLocationButton.text = model.label
        // The label comes from the model, and the button is hidden whenever geolocation is not
        // active.
        geoLocationButton.visibility = if (model.isGeolocationActive()) View.VISIBLE else View.GONE
    }

    /**
     * Notifies the adapter that items of index `index` changed in content.
     *
     * @param index position
     */
    fun notifyItemChangedAt(index: Int) {
        ThreadUtil.assertThread()
        val adapter = suggestionList.adapter
        if (adapter != null) {
            adapter.notifyItemChanged(index)
        }
    }

    fun requestEditorFocus(ignore: Boolean) {
        // ignoreFocus holds the given value only while requestFocus runs and is reset to false
        // right after.
        ignoreFocus = ignore
        ThreadUtil.assertThread()
        editor.requestFocus()
        ignoreFocus = false
    }

    private val textWatcher = object : TextWatcher {

        // Non-empty text shows the clear button and empty text restores the buttons (the voice
        // button only when voice is enabled). Every change, including programmatic setText, hides
        // the hint and fires queryChangedEvent.
        override fun onTextChanged(char: CharSequence, start: Int, before: Int, count: Int) {
            if (char.isNotEmpty()) showClearButton() else restoreButtons()
            hintSection.visibility = View.GONE
            queryChangedEvent.fire(char.toString())
        }

        override fun afterTextChanged(editable: Editable) {
        }

        override fun beforeTextChanged(char: CharSequence, start: Int, count: Int, after: Int) {
        }

    }

    @SuppressLint("WrongViewCast")
    fun bind(controller: LocationSearchController) {
        // Sets geoLocationButtonModel and bannerController, which state changes, showItems and
        // release rely on.
        attached = true

        // Returning true consumes every touch that reaches this view itself, so touches do not
        // fall through to views behind it.
        setOnTouchListener { _, _ -> true }

        val editor = editor
        editor.setOnEditTextImeBackListener(backListener)

        editor.setOnClickListener(::onEditorClick)
        editor.addTextChangedListener(textWatcher)

        editor.onFocusChangeListener = editor.onFocusChangeListener

        backButton.setOnClickListener(::onBackClick)
        // Mirrors the back arrow horizontally for right-to-left layouts.
        if (context.resources.getBoolean(BoolIds.isRtl)) {
            backButton.rotationY = 180f
        }

        voiceButton.setOnClickListener(::onVoiceClick)
        clearButton.setOnClickListener(::onClearClick)

        editorHint = controller.title.value

        // The controller's callbacks object serves as the button model. Its changedEvent keeps the
        // button current until release removes the listener.
        geoLocationButtonModel = controller.callbacks
        updateGeoLocationButton(geoLocationButtonModel)
        geoLocationButtonModel.changedEvent.addListener(modelListener)

        geoLocationButton.setOnClickListener {
            controller.onLocationPermissionCheck()
        }

        // This cast requires the layout to use a MaterialButton for this id.
        val materialGeoLocationButton = geoLocationButton as MaterialButton
        materialGeoLocationButton.iconPadding = context.resources.getDimensionPixelSize(DimenIds.buttonIconPadding)

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        suggestionList.layoutManager = layoutManager
        suggestionList.addOnScrollListener(scrollListener)

        val retryButton = findViewById<Button>(IconIds.retryButton)
        retryButton.text = LocalizedStrings.translate("Retry")
        retryButton.setOnClickListener(::onRetryClick)

        errorMessage.text = LocalizedStrings.translate("Error")

        // State starts as STATE_NOT_SET, so this assignment never hits the early return. It also
        // refreshes the geolocation button, which is why the model is assigned above.
        state = LocationSearchController.State.STATE_DEFAULT

        // Reads personalizedAdsEnabled as it is at this moment, so that property must be set
        // before bind for it to apply.
        bannerController = NativeBannerViewController(personalizedAdsEnabled)
        bannerController!!.setAdKey("locations")
        bannerController!!.setLogging(CoreConfig.logAds)
    }

    fun attachItemTouchHelper(helper: ItemTouchHelper) {
        helper.attachToRecyclerView(suggestionList)
        // showItems uses the stored helper to start drags; without this call, the bind listener
        // starts no drag.
        this.itemTouchHelper = helper
    }

    fun resetSearch() {
        // Unlike reset, this keeps the keyboard as it is and fires clearEvent after the text is
        // cleared.
        state = LocationSearchController.State.STATE_DEFAULT
        clearEditor()
        clearEvent.fire()
    }

    fun release() {
        // Order matters here. Ads of the current adapter are disposed and every listener is
        // dropped before reset runs. As a result, the queryChangedEvent fired by reset's text
        // clear reaches no listener.
        geoLocationButtonModel.changedEvent.removeListener(modelListener)
        if (this.suggestionList.adapter is SearchAdapter) {
            (suggestionList.adapter as SearchAdapter?)?.disposeAllAds()
        }
        backClickEvent.removeAll()
        clearEvent.removeAll()
        queryChangedEvent.removeAll()
        voiceClickEvent.removeAll()
        retryClickEvent.removeAll()
        itemCallback.clearEvents()
        keyboardVisible.removeAll()
        bannerController?.dispose()
        reset()
    }

    /**
     * Hides keyboard

     * @param force set true to hide the keyboard when it is shown
     */
    fun hideKeyboard(force: Boolean) {
        log("LocationSearchView", "hideKeyboard: force=$force")
        // Does nothing unless force is true and the flag says the keyboard is shown. For example,
        // hideKeyboard(false) always returns here.
        if (!force || keyboardVisible.value != true) return

        editor.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
        keyboardVisible.value = false
    }

    fun setVoiceEnabled(enabled: Boolean) {
        ThreadUtil.assertThread()
        voiceEnabled = enabled
        voiceButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun setText(text: String) {
        ThreadUtil.assertThread()
        editor.setText(text)
        // Moves the cursor to the end of non-empty text; editor.setText has already fired
        // queryChangedEvent through textWatcher.
        if (text.isNotEmpty()) editor.setSelection(editor.text?.length ?: 0)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick(view: View) {
        backClickEvent.fire()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onEditorClick(view: View) {
        // Only records the keyboard as visible; nothing is shown by this method.
        keyboardVisible.value = true
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onVoiceClick(view: View) {
        voiceClickEvent.fire()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onClearClick(view: View) {
        resetSearch()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRetryClick(view: View) {
        retryClickEvent.fire()
    }

    private val backListener = object : EditTextWithBackListener.OnImeBackListener {
        override fun onEditTextImeBack(ctrl: EditTextWithBackListener, text: String?): Boolean {
            // The IME back key only records the keyboard as hidden.
            keyboardVisible.value = false
            return false
        }
    }

    private val modelListener = object : ObjectEventListener<CurrentLocationController> {
        override fun onEvent(value: CurrentLocationController) {
            onModelChanged(value)
        }

        fun onModelChanged(value: CurrentLocationController) {
            // Refreshes from the stored model rather than from the value carried by the event.
            updateGeoLocationButton(geoLocationButtonModel)
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Starting a finger drag of the list hides the keyboard when it is flagged as visible.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (keyboardVisible.value == true) {
                    hideKeyboard(true)
                }
            }
        }
    }

    companion object

}
