/*
 * Shows a reply input panel over the comments list and sends replies through a CommentsViewModel
 * shared with the parent fragment. bindContainer must run first, since it builds the lateinit
 * binding and wires the send-status callback. showReply stores the target node and opens the panel
 * and keyboard. Sending passes the trimmed text and that node to the view model, and the busy
 * listener gets false on open and true on close.
 */
package yo.landcape.ui.panel.comments

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import rs.core.locale.LocalizedStrings
import rs.lib.android.extensions.view.isVisible
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.landcape.ui.mp.comments.viewmodel.CommentNode
import yo.landcape.ui.mp.comments.viewmodel.CommentsViewModel
import yo.ui.view.EditTextWithBackListener
import yo.viewmodel.ViewStatus

class ReplyFragment : Fragment() {
    private lateinit var binding: CommentInputBinding
    private var viewModel: CommentsViewModel? = null
    private var visible = false
    private var replyTarget: CommentNode? = null
    private var visibilityListener: ((Boolean) -> Unit)? = null

    fun bindContainer(view: ViewGroup) {
        val activity = requireActivity()
        // The view model is scoped to the parent fragment, so both share one instance;
        // requireParentFragment throws if this fragment is not nested.
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        // Cleared again in onDestroyView so the view model stops calling into a destroyed view.
        viewModel?.onSendStatus = {
            updateStatus(activity, it)
        }

        binding = CommentInputBinding(view)

        binding.editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus -> onFocusChanged(view, hasFocus) }

        binding.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (charSequence == null) return
                // Send is enabled only if non-whitespace text remains; for example, "  " trims to
                // empty and disables send.
                binding.sendButton.isEnabled = charSequence.trim().isNotEmpty()
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        // Back while editing closes the whole panel, not only the keyboard.
        binding.editText.setOnEditTextImeBackListener(EditTextWithBackListener.OnImeBackListener { _, _ ->
            close()
            false
        })
        binding.sendButton.setOnClickListener { submitComment(it) }
        binding.sendButton.isEnabled = binding.editText.text?.isNotEmpty() == true
    }

    /**
     * Reached only from the overlay touch listener. It consumes touches during a send so the panel
     * stays open, and otherwise closes an open panel.
     */
    private fun onBackPressed(): Boolean {
        if (binding.progressBar.isVisible()) {
            return true
        }
        if (binding.inputPanel.visibility == View.VISIBLE) {
            close()
            return true
        }
        return false
    }

    /**
     * PROGRESS swaps the send button for the progress bar and locks the field. Any other status
     * restores them; SUCCESS also closes the panel and ERROR shows a toast.
     */
    private fun updateStatus(activity: FragmentActivity, status: ViewStatus) {
        val inProgress = status == ViewStatus.PROGRESS
        binding.progressBar.setVisibleOrGone(inProgress)
        binding.sendButton.setVisibleOrGone(!inProgress)
        binding.editText.isEnabled = !inProgress
        if (status == ViewStatus.SUCCESS) {
            close()
        }
        if (status == ViewStatus.ERROR) {
            Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
        }
    }

    private fun onFocusChanged(view: View, hasFocus: Boolean) {
        var overlayColor = "#00000000"
        // The overlay dims and starts catching touches on focus or during a send. Losing focus
        // only clears the dim, and the touch listener stays set.
        if (hasFocus || binding.progressBar.isVisible()) {
            overlayColor = "#66000000"
            binding.overlay.setOnTouchListener { _, _ -> onBackPressed() }
        }
        binding.overlay.setBackgroundColor(Color.parseColor(overlayColor))
    }

    private fun submitComment(view: View) {
        val text = binding.editText.text?.trim().toString()
        // replyTarget must have been set by showReply with a non-null node, otherwise checkNotNull
        // throws IllegalStateException.
        viewModel?.replyToCommentItem(text, checkNotNull(replyTarget))
    }

    /**
     * Undims the overlay directly, since onFocusChanged keeps the dim while the progress bar is
     * visible.
     */
    fun close() {
        binding.editText.clearFocus()
        val imm = binding.editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.editText.windowToken, 0)
        binding.inputPanel.visibility = View.GONE
        binding.overlay.setBackgroundColor(Color.parseColor("#00000000"))
        visible = false
        visibilityListener?.invoke(true)
    }

    fun isOpen(): Boolean {
        return binding.inputPanel.isVisible()
    }

    fun setOnBusyChanged(listener: ((Boolean) -> Unit)?) {
        visibilityListener = listener
    }

    fun showReply(parent: CommentNode?, replyTo: String?) {
        val context = requireContext()
        replyTarget = parent
        // A null or empty replyTo hides the reply label and icon. A null parent is stored too, and
        // submitComment then throws.
        val hasHint = replyTo?.isNotEmpty() == true
        binding.replyText.setVisibleOrGone(hasHint)
        binding.replyIcon.setVisibleOrGone(hasHint)
        if (hasHint) {
            binding.replyText.text = replyTo
        }
        binding.inputPanel.visibility = View.VISIBLE
        binding.editText.setText("")
        binding.editText.requestFocus()
        binding.editText.hint = LocalizedStrings.translate("Add a comment")
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.editText, InputMethodManager.SHOW_IMPLICIT)
        visible = true
        visibilityListener?.invoke(false)
    }

    override fun onDestroyView() {
        // Drops callbacks that reach into this fragment's views.
        viewModel?.onSendStatus = null
        visibilityListener = null
        super.onDestroyView()
    }

    companion object {
    }
}
