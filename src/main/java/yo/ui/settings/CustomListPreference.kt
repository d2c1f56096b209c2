package yo.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * Only the code-only constructor clears the dialog message; the XML constructor leaves it as inflated.
 */
class CustomListPreference : ListPreference {
    constructor(context: Context) : super(context) {
        dialogMessage = null
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun getPositiveButtonText(): CharSequence? {
        return null
    }
}
