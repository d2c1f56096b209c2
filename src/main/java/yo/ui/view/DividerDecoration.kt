package yo.ui.view

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

/**
 * A horizontal line between the rows of a vertical list.
 */
class DividerDecoration(context: Context?) : DividerItemDecoration(checkNotNull(context), VERTICAL)
