package yo.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * Only the code-only constructor calls W0 with null; the XML constructor leaves it as inflated.
 */
class CustomListPreference : ListPreference {
    constructor(context: Context) : super(context) {
        W0(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun T0(): CharSequence? {
        return null
    }
}
