package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that reports the back key pressed while the soft keyboard is up.
 */
class EditTextWithBackListener(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    fun interface OnImeBackListener {
        /**
         * Returns true to consume the back key.
         */
        fun onEditTextImeBack(ctrl: EditTextWithBackListener, text: String?): Boolean
    }

    private var listener: OnImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: OnImeBackListener?) {
        this.listener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            val l = listener
            if (l != null && l.onEditTextImeBack(this, text?.toString())) {
                return true
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
