/*
 * Wires a comment input box to two view models: a comments model shared through the parent
 * fragment and a sign-in model shared through the activity. bindViews must run after onCreate,
 * because it installs listeners on both models that send sign-in errors, tokens, sign-out and
 * launch requests back into this fragment; onDestroyView swaps them for no-op lambdas and detaches
 * the loaded observer. requestSend submits the trimmed text at once when the editor is visible, or
 * otherwise watches the editor until it is enabled and then focuses it. Post status and busy flags
 * toggle the editor and send button.
 */
package yo.landcape.ui.panel.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import rs.core.locale.LocalizedStrings
import rs.lib.android.util.BooleanUtil
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.comments.viewmodel.CommentsViewModel
import yo.landcape.ui.mp.comments.viewmodel.SignInViewModel
import yo.lib.AppServices
import yo.ui.util.EditorWatcher
import yo.viewmodel.Notice
import yo.viewmodel.ViewStatus

class CommentEditFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var editor: EditText
    private lateinit var sendButton: View
    private var avatarView: ImageView? = null

    private lateinit var viewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel
    /**
     * Records the last value passed to setInputEnabled; the shown code only writes it.
     */
    private var editorEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Scoped to the parent fragment, so fragments under the same parent share this model;
        // requireParentFragment throws if this fragment is not nested.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
    }

    fun bindViews(rootView: View) {
        this.rootView = rootView
        avatarView = rootView.findViewById(ViewIds.avatar)

        // The views are stored before this check, so without an activity rootView and avatarView
        // are set but no listeners, editor or send button are.
        val activity = activity ?: return

        signInViewModel.setSignInClient(AppServices.signInClientAccess.createSignIn(activity))
        signInViewModel.setErrorListener { message, duration ->
            showToast(activity, message, duration)
        }
        // The flag goes to setBusy, so true disables input.
        signInViewModel.setSignInStateListener { inputEnable -> setBusy(inputEnable) }
        signInViewModel.setTokenListener { token -> onInputText(token) }
        signInViewModel.setSignedOutListener { onCancelAction() }
        signInViewModel.setSignInLauncher { intent, requestCode ->
            startIntentForResult(intent, requestCode)
        }

        // Login requests start the sign-in flow, and a cancelled sign-in signs out of the sign-in
        // model.
        viewModel.onLoginRequired = { onSignInStarted() }
        viewModel.onSignInCancelled = { onSignInFinished() }
        viewModel.onMessage = { notice -> showStateToast(activity, notice) }
        viewModel.onPostStatus = { status -> applyStatus(status) }
        viewModel.loaded.add(busyObserver)

        sendButton = this.rootView.findViewById(ViewIds.send_button)
        sendButton.setOnClickListener(::onSendButtonClick)
        // Starts disabled; the watcher below enables it once the editor holds non-blank text.
        sendButton.isEnabled = false

        editor = this.rootView.findViewById(ViewIds.edit_text)
        editor.hint = LocalizedStrings.translate("Add a comment")
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                // Trimmed, so "   " keeps the button disabled and " hi " enables it.
                sendButton.isEnabled = s.trim().isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    override fun onDestroyView() {
        // The activity-scoped model outlives this view, so its pending request is cancelled and
        // every listener is replaced to stop calls into this fragment.
        signInViewModel.cancelRequest()
        signInViewModel.setErrorListener { _, _ -> }
        signInViewModel.setSignInStateListener { }
        signInViewModel.setTokenListener { }
        signInViewModel.setSignedOutListener { }
        signInViewModel.setSignInLauncher { _, _ -> }
        viewModel.loaded.remove(busyObserver)
        super.onDestroyView()
    }

    private fun showToast(activity: FragmentActivity, text: String, length: Int) {
        Toast.makeText(activity, text, length).show()
    }

    /**
     * Kept as a field so the same function object is added to and removed from viewModel.loaded; a
     * fresh lambda at removal would be a different object.
     */
    private val busyObserver: (Boolean?) -> Unit = { onBusyChanged(it) }

    private fun onSendButtonClick(view: View) {
        requestSend()
    }

    private fun startIntentForResult(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in model takes results for its own requests; all other results fall through to
        // the default handling.
        if (signInViewModel.handleActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun onCancelAction() {
        viewModel.logout()
    }

    private fun onInputText(token: String?) {
        // A null token is dropped, and no sign-in success is reported.
        if (token == null) return
        viewModel.onSignInSuccess(token)
    }

    private fun setBusy(busy: Boolean) {
        setInputEnabled(!busy)
    }

    /**
     * Null values from loaded are ignored; other values reach setInputEnabled as they are, without
     * the negation setBusy applies.
     */
    private fun onBusyChanged(isBusy: Boolean?) {
        if (isBusy == null) return
        val busy = isBusy
        setInputEnabled(busy)
    }

    private fun requestSend() {
        // VISIBLE or INVISIBLE submits now; only GONE waits on an EditorWatcher, whose enable
        // event turns the send button on and shows the editor.
        if (editor.visibility != View.GONE) {
            submitComment()
            return
        }
        val watcher = EditorWatcher(editor)
        watcher.onDisable.add {
            sendButton.isEnabled = false
        }
        watcher.onEnable.add {
            sendButton.isEnabled = true
            showEditor()
        }
        watcher.start()
    }

    private fun submitComment() {
        val text = editor.text.toString().trim()
        // Blank text sends nothing and leaves the keyboard open.
        if (text.isNotEmpty()) {
            hideKeyboard()
            viewModel.sendDeferredComment(text)
        }
    }

    private fun showEditor() {
        editor.requestFocus()
        showKeyboard()
        // The IME send action is hooked up only here, after the watcher path has shown the editor.
        editor.setOnEditorActionListener { view, actionId, event ->
            onEditorAction(view, actionId, event)
        }
    }

    private fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitComment()
        }
        // Returning false leaves the action unconsumed, so the default editor handling still runs.
        return false
    }

    private fun showKeyboard() {
        val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(editor, 0)
    }

    private fun hideKeyboard() {
        val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    fun setInputEnabled(value: Boolean) {
        // Send needs input enabled and non-blank text: value true with "   " enables the editor
        // but keeps send disabled.
        val enabled = value && editor.text.toString().trim().isNotEmpty()
        sendButton.isEnabled = enabled
        editor.isEnabled = value
        editorEnabled = value
    }

    private fun applyStatus(status: ViewStatus) {
        // PROGRESS locks the editor while posting, ERROR unlocks it and keeps the text, and any
        // other status clears text and focus; the text watcher then disables send.
        when (status) {
            ViewStatus.PROGRESS -> editor.isEnabled = false
            ViewStatus.ERROR -> editor.isEnabled = true
            else -> {
                editor.isEnabled = true
                editor.text.clear()
                editor.clearFocus()
            }
        }
    }

    private fun onSignInStarted() {
        signInViewModel.startSignIn()
    }

    private fun onSignInFinished() {
        signInViewModel.signOut()
    }

    private fun showStateToast(activity: FragmentActivity, notice: Notice) {
        // The importance flag, converted by BooleanUtil.toInt, is passed as the Toast duration.
        Toast.makeText(activity, notice.message, BooleanUtil.toInt(notice.isImportant)).show()
    }

    companion object {
    }
}
