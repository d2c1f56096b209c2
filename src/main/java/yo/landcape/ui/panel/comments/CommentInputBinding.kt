/*
 * Gives typed access to the views inside a comment-input container. Each property calls
 * findViewById on root at every read, so nothing is cached and each read searches the view tree
 * again.
 */
package yo.landcape.ui.panel.comments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import yo.landcape.ui.mp.ViewIds
import yo.os.resources.LayoutIds
import yo.ui.view.EditTextWithBackListener

internal class CommentInputBinding(
    private val root: ViewGroup
) {
    val sendButton: View
        get() = root.findViewById<View>(ViewIds.send_button)
    val replyIcon: View
        get() = root.findViewById<View>(ViewIds.reply_icon)
    val editText: EditTextWithBackListener
        get() = root.findViewById<EditTextWithBackListener>(ViewIds.edit_text)
    val overlay: View
        get() = root.findViewById<View>(ViewIds.overlay)
    val inputPanel: View
        get() = root.findViewById<View>(ViewIds.input_panel)
    /**
     * progress_bar is taken from LayoutIds, while every other id here comes from ViewIds.
     */
    val progressBar: View
        get() = root.findViewById<View>(LayoutIds.progress_bar)
    val replyText: TextView
        get() = root.findViewById<TextView>(ViewIds.reply_text)
}
